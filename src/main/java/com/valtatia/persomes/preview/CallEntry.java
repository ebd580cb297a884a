/*
 * Manages the native screen shown while the activity opens to answer a call. accept takes the
 * pending call from the intent, stores its id as pendingAnswer, hides the WebView behind a cover
 * and lets the window appear over the lock screen. presented swaps the cover back for the WebView
 * once the page reports the same call id. navigate and leave drop the lock-screen allowance, and
 * navigate first asks the system to dismiss the keyguard. save and restore carry the launch across
 * activity recreation.
 */
package com.valtatia.persomes.preview;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

final class CallEntry{
 /**
  * launch holds a copy of the accepted call. guarded is true while the window is still allowed to
  * show over the lock screen.
  */
 private final MainActivity activity; private final FrameLayout container; private final WebView web; private View cover; private volatile JSONObject launch; private volatile boolean guarded;
 CallEntry(MainActivity activity,FrameLayout container,WebView web){this.activity=activity;this.container=container;this.web=web;}
 /**
  * Returns false when the intent carries no pending call. A localTest call is cancelled and
  * nothing is shown. Otherwise the alert is cancelled only after the cover and lock-screen flags
  * are in place.
  */
 boolean accept(Intent intent)throws Exception{JSONObject value=PhoneAlerts.pending(activity,intent);if(value==null)return false;if(value.optBoolean("localTest")){PhoneAlerts.cancel(activity,value.getString("id"));return false;}launch=new JSONObject(value.toString());guarded=true;SecureState.getInstance(activity).put("pendingAnswer",value.getString("id"));showCover();showLocked(true);PhoneAlerts.cancel(activity,value.getString("id"));return true;}
 void save(Bundle state){if(launch!=null){state.putString("callEntry",launch.toString());state.putBoolean("callEntryGuarded",guarded);}}
 /**
  * Does nothing if a launch already exists. Otherwise the saved call must belong to the bound
  * account's accountId, and its id and token must equal the intent's answerCall and answerToken
  * extras.
  */
 void restore(Bundle state,Intent intent)throws Exception{if(state==null||state.getString("callEntry")==null||launch!=null)return;JSONObject saved=new JSONObject(state.getString("callEntry"));Object binding=SecureState.getInstance(activity).get("binding");if(!(binding instanceof JSONObject)||intent==null)return;String owner=new JSONObject(((JSONObject)binding).getString("payload")).optString("accountId");if(!owner.equals(saved.optString("owner"))||!saved.optString("id").equals(intent.getStringExtra("answerCall"))||!saved.optString("token").equals(intent.getStringExtra("answerToken")))return;launch=saved;guarded=state.getBoolean("callEntryGuarded");showCover();showLocked(guarded);}
 /**
  * Returns an empty object when there is no launch or its owner is not the bound account. name
  * defaults to "Personel" and kind to "audio", and the token is never included.
  */
 JSONObject snapshot()throws Exception{JSONObject value=launch;if(value==null)return new JSONObject();Object binding=SecureState.getInstance(activity).get("binding");if(!(binding instanceof JSONObject)||!value.optString("owner").equals(new JSONObject(((JSONObject)binding).getString("payload")).optString("accountId")))return new JSONObject();return new JSONObject().put("id",value.getString("id")).put("owner",value.getString("owner")).put("caller",value.optString("caller")).put("name",value.optString("name","Personel")).put("kind",value.optString("kind","audio")).put("gender",value.optString("gender")).put("guarded",guarded);}
 boolean active(){return launch!=null;}
 boolean locked(){KeyguardManager manager=activity.getSystemService(KeyguardManager.class);return manager!=null&&manager.isKeyguardLocked();}
 boolean guarded(){return guarded;}
 /**
  * API 27 and later use the activity setters, and older versions set or clear the equivalent
  * window flags.
  */
 private void showLocked(boolean value){if(Build.VERSION.SDK_INT>=27){activity.setShowWhenLocked(value);activity.setTurnScreenOn(value);}else if(value)activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);else activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);}
 /**
  * Any earlier cover is removed first. INVISIBLE keeps the WebView laid out underneath. The logo
  * is 72 dp, for example 198 px at density 2.75. The close button only sends the task to the
  * background.
  */
 private void showCover(){if(cover!=null)container.removeView(cover);web.setVisibility(View.INVISIBLE);LinearLayout layout=new LinearLayout(activity);layout.setOrientation(LinearLayout.VERTICAL);layout.setGravity(Gravity.CENTER);layout.setPadding(24,32,24,32);layout.setBackgroundColor(0xFF102E43);ImageView logo=new ImageView(activity);logo.setImageResource(R.drawable.persomes);int size=Math.round(72*activity.getResources().getDisplayMetrics().density);layout.addView(logo,new LinearLayout.LayoutParams(size,size));for(String value:new String[]{launch.optString("name","Personel"),"Görüşme açılıyor…"}){TextView text=new TextView(activity);text.setText(value);text.setTextSize(value.equals("Görüşme açılıyor…")?17:25);text.setTextColor(0xFFE9F6F5);text.setGravity(Gravity.CENTER);text.setPadding(0,24,0,16);layout.addView(text,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}layout.addView(new ProgressBar(activity));Button close=new Button(activity);close.setText("Küçült");close.setOnClickListener(view->activity.moveTaskToBack(true));layout.addView(close);cover=layout;container.addView(cover,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));}
 /**
  * Ignores ids other than the launched call.
  */
 void presented(String id){if(launch!=null&&launch.optString("id").equals(id)){web.setVisibility(View.VISIBLE);if(cover!=null){container.removeView(cover);cover=null;}}}
 /**
  * Once the device is unlocked, the lock-screen allowance is no longer needed and is dropped.
  */
 void resume(){if(guarded&&!locked()){guarded=false;showLocked(false);}}
 /**
  * Completes true when the keyguard is dismissed or the device was not locked. It completes false
  * if the dismissal is cancelled or fails.
  */
 CompletableFuture<Boolean> navigate(){CompletableFuture<Boolean> result=new CompletableFuture<>();activity.runOnUiThread(()->{if(guarded&&locked())activity.getSystemService(KeyguardManager.class).requestDismissKeyguard(activity,new KeyguardManager.KeyguardDismissCallback(){public void onDismissSucceeded(){guarded=false;showLocked(false);result.complete(true);}public void onDismissCancelled(){result.complete(false);}public void onDismissError(){result.complete(false);}});else{guarded=false;showLocked(false);result.complete(true);}});return result;}
 /**
  * Completes false if another call is launched, or while the device is still guarded and locked,
  * in which case the task is moved back. With no launch at all, it still resets the view and
  * completes true.
  */
 CompletableFuture<Boolean> leave(String id){CompletableFuture<Boolean> result=new CompletableFuture<>();activity.runOnUiThread(()->{if(launch!=null&&!launch.optString("id").equals(id)){result.complete(false);return;}if(guarded&&locked()){activity.moveTaskToBack(true);result.complete(false);return;}launch=null;guarded=false;showLocked(false);if(cover!=null){container.removeView(cover);cover=null;}web.setVisibility(View.VISIBLE);result.complete(true);});return result;}
}
