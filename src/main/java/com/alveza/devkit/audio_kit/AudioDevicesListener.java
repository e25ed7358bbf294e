/*
 * Relays audio device hot-plug events to native code through an opaque handle. The constructor
 * registers with the AudioManager at once. Both the added and removed callbacks call the native
 * method with that handle and pass no device details, so the native side must query the device
 * list itself.
 */
package com.alveza.devkit.audio_kit;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public class AudioDevicesListener extends AudioDeviceCallback {
    private final long m_nativeContext;
    private final AudioManager m_audioManager;

    public AudioDevicesListener(Context context, long nativeContext) {
        m_nativeContext = nativeContext;
        m_audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A null handler delivers callbacks on the main looper, and registering also triggers an
        // initial added callback for devices already connected.
        m_audioManager.registerAudioDeviceCallback(this, null);
    }

    public void unregister() {
        m_audioManager.unregisterAudioDeviceCallback(this);
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        availableAudioDevicesChanged(m_nativeContext);
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        availableAudioDevicesChanged(m_nativeContext);
    }

    private native void availableAudioDevicesChanged(long nativeContext);
}
