/*
 * Plays one call tone at a time from the app's assets, using a single MediaPlayer guarded by the
 * instance lock.
 */
package com.valtatia.persomes.preview;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

final class CallAudio {
    private final Context context;
    private MediaPlayer player;
    private String kind="";
    CallAudio(Context context){this.context=context;}
    /**
     * Passing enabled false stops and releases the player and clears kind. Asking again for the
     * type already playing does nothing. Any type other than "outgoing" or "busy" plays the
     * incoming sound, and only "incoming" uses the ringtone usage. "busy" plays once while the
     * others loop, and any failure tears the player down again.
     */
    synchronized void ring(boolean enabled,String type){if(!enabled){if(player!=null){try{player.stop();}catch(Exception ignored){}player.release();player=null;}kind="";return;}if(player!=null&&kind.equals(type))return;ring(false,"");kind=type;try{player=new MediaPlayer();player.setAudioAttributes(new AudioAttributes.Builder().setUsage("incoming".equals(type)?AudioAttributes.USAGE_NOTIFICATION_RINGTONE:AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());try(AssetFileDescriptor file=context.getAssets().openFd("sounds/"+("outgoing".equals(type)?"outgoing-call.wav":"busy".equals(type)?"busy-call.wav":"incoming-call.wav"))){player.setDataSource(file.getFileDescriptor(),file.getStartOffset(),file.getLength());}player.setLooping(!"busy".equals(type));player.prepare();player.start();}catch(Exception ignored){ring(false,"");}}
}
