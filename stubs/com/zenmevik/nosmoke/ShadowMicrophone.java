/*
 * Feeds a set sound level to getMaxAmplitude.
 */
package com.zenmevik.nosmoke;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the microphone, a device that Robolectric does not have: a shadow of
 * MediaRecorder whose getMaxAmplitude answers the level of sound set by setLevel, the sound
 * that the microphone hears now; 0 until set. Everything else is Robolectric's MediaRecorder.
 * Use it with @Config(shadows = ShadowMicrophone.class).
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {

    private static int level;

    public static void setLevel(int peak) {
        level = peak;
    }

    @Implementation
    protected int getMaxAmplitude() {
        // Returns the same level on every call, whereas Android reports the peak since the
        // previous call.
        return level;
    }
}
