/*
 * Records the time of each call-alert stage and the latest error in one JSON object shared under
 * the class lock. A copy of that object is persisted in SecureState as "callAlertDiagnostic".
 */
package com.valtatia.persomes.preview;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONObject;

final class CallAlertDiagnostics {
    private static JSONObject data = new JSONObject();
    /**
     * The "checked" stage stays in memory only. The snapshot is copied under the lock so that the
     * store write happens outside it.
     */
    static void mark(Context context,String stage){try{JSONObject snapshot;synchronized(CallAlertDiagnostics.class){data.put(stage,System.currentTimeMillis());data.put("version",BuildConfig.VERSION_NAME);snapshot=new JSONObject(data.toString());}if(!"checked".equals(stage))SecureState.getInstance(context).put("callAlertDiagnostic",snapshot);}catch(Exception ignored){}}
    /**
     * An error with the same stage and exception type within 30 seconds is dropped. For example,
     * with errorAt 1000, now 20000 is skipped but now 31000 is recorded.
     */
    static void error(Context context,String stage,Exception error){try{long now=System.currentTimeMillis();JSONObject snapshot;synchronized(CallAlertDiagnostics.class){if(stage.equals(data.optString("errorStage"))&&error.getClass().getSimpleName().equals(data.optString("errorType"))&&now-data.optLong("errorAt")<30_000)return;data.put("errorStage",stage).put("errorType",error.getClass().getSimpleName()).put("errorAt",now).put("version",BuildConfig.VERSION_NAME);snapshot=new JSONObject(data.toString());}SecureState.getInstance(context).put("callAlertDiagnostic",snapshot);}catch(Exception ignored){}}
    /**
     * In-memory keys are copied over the stored ones, so current values win on a clash.
     */
    static JSONObject read(Context context)throws Exception{Object stored=SecureState.getInstance(context).get("callAlertDiagnostic");JSONObject value=stored instanceof JSONObject?new JSONObject(stored.toString()):new JSONObject();synchronized(CallAlertDiagnostics.class){for(Iterator<String> it=data.keys();it.hasNext();){String key=it.next();value.put(key,data.get(key));}}return value;}
}
