/*
 * Drives a NoSmokeAct session through its timeline by advancing the main looper clock. Sound input
 * comes from ShadowMicrophone's static level, and ShadowBusyMicrophone stands for a microphone
 * that cannot start. The tests check several rules: the lighter opens one recorder; a level of
 * 15000 or more takes a breath step; the lungs dim one after another, except the fourth; the
 * session ends when the cigarette is finished, on pause, or from two of the menu items. They also
 * check that ticks arriving after the end change nothing. Private state is read by reflection
 * through the field names mRecorder, smokeCounter and breathCounter.
 */
package com.zenmevik.nosmoke;

import static com.zenmevik.nosmoke.NoSmokeActTest.LUNGS;
import static com.zenmevik.nosmoke.NoSmokeActTest.assertIdle;
import static com.zenmevik.nosmoke.NoSmokeActTest.assertShareChooser;
import static com.zenmevik.nosmoke.NoSmokeActTest.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The session, from a tap on the lighter on; the microphone is the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicrophone.class)
public class SessionTest {

    /**
     * Built per test instance through create, start and resume; pause and resume are driven later
     * through this controller.
     */
    private final ActivityController<NoSmokeAct> controller = Robolectric.buildActivity(NoSmokeAct.class).setup();
    private final NoSmokeAct act = controller.get();

    @Before
    public void silence() {
        // The level is static and would otherwise carry over from the previous test. The field
        // initializers have already built the activity by the time this runs.
        ShadowMicrophone.setLevel(0);
    }

    private void tapLighter() {
        act.findViewById(R.id.btnSmoke).performClick();
    }

    private static void passTime(long millis) {
        // Advances the paused main looper's clock and runs every message that falls due, so timer
        // ticks happen only here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MediaRecorder recorder() {
        // Null when no session holds a recorder; renaming the field breaks this only at run time.
        return ReflectionHelpers.getField(act, "mRecorder");
    }

    private int alpha(int lung) {
        return ((ImageView) act.findViewById(lung)).getImageAlpha();
    }

    private int visibility(int id) {
        return act.findViewById(id).getVisibility();
    }

    @Test
    public void tapLightsUpAndOpensTheMicrophoneOnce() {
        tapLighter();
        assertEquals(R.drawable.zippo_on, frame(act, R.id.btnSmoke));
        for (int lung : LUNGS) {
            assertEquals(View.GONE, visibility(lung));
        }
        assertEquals(act.getString(R.string.text_2), ShadowToast.getTextOfLatestToast());
        MediaRecorder first = recorder();
        ShadowMediaRecorder mic = shadowOf(first);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, mic.getAudioSource());
        // Recording goes to /dev/null, so the sound is discarded and only its amplitude is used.
        assertEquals("/dev/null", mic.getOutputPath());

        tapLighter();
        // A second tap during a session reuses the open recorder instead of opening another.
        assertSame(first, recorder());
    }

    /** A microphone that another app holds: start fails, and so does stop, as it never started. */
    @Implements(MediaRecorder.class)
    public static class ShadowBusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            throw new IllegalStateException("microphone busy");
        }

        @Implementation
        protected void stop() {
            // stop also fails, so any cleanup that calls it after a failed start must tolerate the
            // exception.
            throw new IllegalStateException("not started");
        }
    }

    @Test
    @Config(shadows = ShadowBusyMicrophone.class)
    public void busyMicrophoneStartsNoSession() {
        tapLighter();
        assertNull(recorder());
        // An idle looper means the failed start scheduled no ticks.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        passTime(10000);
        assertIdle(act);
        assertEquals(R.drawable.sig_01, frame(act, R.id.sigaretta));
        // Pausing with no session after a failed start must not throw.
        controller.pause();
    }

    @Test
    public void smokeTicksBurnTheCigarette() {
        tapLighter();
        // With the level at 0, every change in this test comes from smoke ticks alone. The tick at
        // time 0 already lowers the first lung from 255 to 250.
        passTime(0);
        assertEquals(View.VISIBLE, visibility(R.id.btnSmoke));
        assertEquals(250, alpha(R.id.imgPolm_1));

        passTime(3500);
        assertEquals(View.GONE, visibility(R.id.btnSmoke));
        for (int lung : LUNGS) {
            assertEquals(View.VISIBLE, visibility(lung));
        }

        passTime(7000);
        assertEquals(R.drawable.sig_02, frame(act, R.id.sigaretta));
        // By 10500 ms the cigarette has moved to its second frame and the first lung has dropped
        // by 15 more, to 235.
        assertEquals(235, alpha(R.id.imgPolm_1));
    }

    @Test
    public void onlyALoudBreathTakesAStep() {
        // The threshold is inclusive: at 14999 the first lung stays at 250 after 300 ms, while at
        // 15000 a step hides the lighter and lowers the lung to 235.
        ShadowMicrophone.setLevel(14999);
        tapLighter();
        passTime(300);
        assertEquals(View.VISIBLE, visibility(R.id.btnSmoke));
        assertEquals(250, alpha(R.id.imgPolm_1));

        ShadowMicrophone.setLevel(15000);
        passTime(300);
        assertEquals(View.GONE, visibility(R.id.btnSmoke));
        assertEquals(235, alpha(R.id.imgPolm_1));
    }

    @Test
    public void lungsDimOneAfterAnotherButTheFourth() {
        ShadowMicrophone.setLevel(20000);
        tapLighter();
        passTime(5100);
        // At 5100 ms the first lung is fully dim, the second is partway, and the third is
        // untouched at 255.
        assertEquals(0, alpha(R.id.imgPolm_1));
        assertTrue(alpha(R.id.imgPolm_2) > 0 && alpha(R.id.imgPolm_2) < 255);
        assertEquals(255, alpha(R.id.imgPolm_3));

        passTime(9900);
        assertEquals(0, alpha(R.id.imgPolm_2));
        assertEquals(0, alpha(R.id.imgPolm_3));
        // By 15000 ms the second and third lungs are at 0, but the fourth still shows at full
        // alpha.
        assertEquals(255, alpha(R.id.imgPolm_4));
        assertEquals(View.VISIBLE, visibility(R.id.imgPolm_4));
    }

    @Test
    public void finishedCigaretteEndsTheSessionAndALighterTapStartsAnother() {
        ShadowMicrophone.setLevel(20000);
        tapLighter();
        MediaRecorder first = recorder();
        // 30000 ms at level 20000 burns the whole cigarette and ends the session on its last
        // frame, sig_89.
        passTime(30000);
        assertEquals(act.getString(R.string.text_4), ShadowToast.getTextOfLatestToast());
        assertIdle(act);
        assertEquals(R.drawable.sig_89, frame(act, R.id.sigaretta));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        assertNull(recorder());

        // A further 10 s changes nothing, so the ticks stopped with the session.
        passTime(10000);
        assertIdle(act);
        assertEquals(R.drawable.sig_89, frame(act, R.id.sigaretta));

        ShadowMicrophone.setLevel(0);
        tapLighter();
        passTime(0);
        assertNotSame(first, recorder());
        assertEquals(R.drawable.zippo_on, frame(act, R.id.btnSmoke));
        // A new session opens a new recorder and resets the cigarette to its first frame.
        assertEquals(R.drawable.sig_01, frame(act, R.id.sigaretta));
    }

    @Test
    public void pauseEndsASession() {
        // Pausing and resuming with no session leaves the screen idle.
        controller.pause().resume();
        assertIdle(act);

        tapLighter();
        passTime(7000);
        MediaRecorder first = recorder();
        controller.pause();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        passTime(10000);
        assertIdle(act);
        assertEquals(R.drawable.sig_01, frame(act, R.id.sigaretta));
    }

    @Test
    public void backOpensThePublishersStoreAndCloses() {
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(NoSmokeAct.GOOGLE_PLAY_MARKET), started.getData());
        assertTrue(act.isFinishing());
    }

    @Test
    public void lateTicksChangeNothing() {
        tapLighter();
        controller.pause();
        NoSmokeAct.SmokeCounter smoke = ReflectionHelpers.getField(act, "smokeCounter");
        NoSmokeAct.BreathCounter breath = ReflectionHelpers.getField(act, "breathCounter");
        for (int i = 0; i < 3; i++) {
            // The counters are called directly after the pause. Their ticks must leave the ended
            // session's screen alone.
            smoke.onTick(1000);
            breath.onTick(1000);
        }
        assertIdle(act);
        assertEquals(R.drawable.sig_01, frame(act, R.id.sigaretta));
    }

    @Test
    public void menuStopsExitsAndShares() {
        act.openOptionsMenu();
        Menu menu = shadowOf(act).getOptionsMenu();
        assertEquals(3, menu.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i, menu.getItem(i).getItemId());
        }

        // A fresh session is started before each of items 0 and 1, and each item must end it and
        // release the recorder.
        for (int item = 0; item < 2; item++) {
            tapLighter();
            MediaRecorder running = recorder();
            act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(item));
            assertIdle(act);
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(running).getState());
        }
        Intent store = shadowOf(act).getNextStartedActivity();
        assertEquals(Uri.parse(NoSmokeAct.GOOGLE_PLAY_MARKET), store.getData());
        // Exactly one of items 0 and 1 opens the store; the other starts nothing.
        assertNull(shadowOf(act).getNextStartedActivity());

        act.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(2));
        assertShareChooser(act, shadowOf(act).getNextStartedActivity());
    }
}
