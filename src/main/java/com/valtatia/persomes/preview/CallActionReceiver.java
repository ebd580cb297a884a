/*
 * Handles the "decline" and "end" actions sent from call notifications. The call id and action are
 * checked first, and goAsync keeps the broadcast alive while a background thread does the rest.
 * That thread checks the id against stored call state, silences or cancels the alert, posts the
 * result to the server through NativeBridge, and broadcasts a wake event.
 */
package com.valtatia.persomes.preview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public final class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String callId=intent.getStringExtra("callId");
        String action=intent.getAction();
        // Any id that is not exactly 32 lowercase hex characters is ignored, and so is any action
        // other than the two handled here.
        if(callId==null||!callId.matches("[a-f0-9]{32}")||!("decline".equals(action)||"end".equals(action)))return;
        PendingResult pending=goAsync();
        // "end" must match activeCall, and "decline" must match the id of pendingCall. A localTest
        // pending call is only cancelled and never reaches the server. Exceptions are swallowed,
        // and finally always closes the bridge and finishes the pending broadcast.
        new Thread(()->{NativeBridge b=null;try{SecureState s=SecureState.getInstance(context);Object pendingCall=s.get("pendingCall");boolean authorized="end".equals(action)?callId.equals(s.get("activeCall")):pendingCall instanceof JSONObject&&callId.equals(((JSONObject)pendingCall).optString("id"));if(!authorized)return;if(pendingCall instanceof JSONObject&&((JSONObject)pendingCall).optBoolean("localTest")){PhoneAlerts.cancel(context,callId);return;}if("decline".equals(action))PhoneAlerts.silenceDecline(context,callId);b=new NativeBridge(null,context);b.perform("POST","/v1/calls/"+callId+("decline".equals(action)?"/answer":"/end"),"decline".equals(action)?"{\"accepted\":false}":"{}");PhoneAlerts.cancel(context,callId);context.sendBroadcast(new Intent(MessagingService.EVENT).setPackage(context.getPackageName()).putExtra("event","wake"));}catch(Exception ignored){}finally{if(b!=null)b.close();pending.finish();}},"PersoMes-call-action").start();
    }
}
