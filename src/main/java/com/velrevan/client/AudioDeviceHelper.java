/*
 * A single static call that routes communication audio to the given device. VoiceChatBridge uses
 * it to select the built-in speaker.
 */
package com.velrevan.client;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/** API 31: chọn thiết bị đầu ra cho luồng liên lạc. */
public abstract class AudioDeviceHelper {
    public static void useCommunicationDevice(AudioManager audioManager, AudioDeviceInfo device) {
        audioManager.setCommunicationDevice(device);
    }
}
