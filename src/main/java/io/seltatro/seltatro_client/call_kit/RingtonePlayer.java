/*
 * Holds one process-wide system default ringtone that callers load once with a context, then start
 * and stop; play and stop do nothing until the ringtone has been loaded.
 */
package io.seltatro.seltatro_client.call_kit;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;

public class RingtonePlayer {

    private Ringtone ringtone;

    private RingtonePlayer() {}

    public void initializeRingtone(Context context){
        // Loads only once, so later calls keep the first ringtone and ignore the new context.
        if(ringtone == null) {
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            ringtone.setAudioAttributes(attributes);
        }
    }

    public static RingtonePlayer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void play(){
        if(ringtone != null && !ringtone.isPlaying())
            ringtone.play();
    }

    public void stop(){
        if(ringtone != null && ringtone.isPlaying())
            ringtone.stop();
    }

    /**
     * The holder class is initialized on the first getInstance call, so the JVM's class
     * initialization creates the single instance lazily and exactly once.
     */
    private static class InstanceHolder{
        private static final RingtonePlayer INSTANCE = new RingtonePlayer();
    }
}
