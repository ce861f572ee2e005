/*
 * Checks NoSmokeAct's main screen before any session: the idle lighter and lungs, the first
 * cigarette frame, the three store links and the share chooser. Each test gets its own activity
 * from the field initializer, because JUnit makes a new instance for every test method.
 * SessionTest also imports the package-level helpers LUNGS, frame, assertIdle and
 * assertShareChooser, so changing what they check changes both suites.
 */
package com.zenmevik.nosmoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoSmokeActTest {

    /**
     * Ordered from first to fourth lung, the order in which SessionTest expects them to dim.
     */
    static final int[] LUNGS = {R.id.imgPolm_1, R.id.imgPolm_2, R.id.imgPolm_3, R.id.imgPolm_4};

    private final NoSmokeAct act = Robolectric.buildActivity(NoSmokeAct.class).setup().get();

    static int frame(NoSmokeAct act, int id) {
        // Names the drawable resource that the ImageView's current image was created from, which
        // identifies the frame on show; a view that is not an ImageView fails with
        // ClassCastException.
        return shadowOf(((ImageView) act.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Intent clickAndGetStarted(int id) {
        // performClick returns true only when a click listener is attached, so this also proves
        // the view is wired.
        assertTrue(act.findViewById(id).performClick());
        // Takes the oldest queued started intent, or null if the click started nothing.
        return shadowOf(act).getNextStartedActivity();
    }

    /** The lighter shows, unlit, and the lungs are hidden: the screen between sessions. */
    static void assertIdle(NoSmokeAct act) {
        assertEquals(View.VISIBLE, act.findViewById(R.id.btnSmoke).getVisibility());
        assertEquals(R.drawable.zippo_off, frame(act, R.id.btnSmoke));
        for (int lung : LUNGS) {
            assertEquals(View.GONE, act.findViewById(lung).getVisibility());
        }
    }

    @Test
    public void mainScreenStartsIdle() {
        assertIdle(act);
        assertEquals(R.drawable.sig_01, frame(act, R.id.sigaretta));
        for (int link : new int[] {R.id.imgVecchiID, R.id.imgCaricatureID, R.id.imgOtherAppID, R.id.imgShareID}) {
            assertEquals(View.VISIBLE, act.findViewById(link).getVisibility());
        }
    }

    @Test
    public void storeLinksOpenTheirMarketPages() {
        // Paired by index with targets: links[i] must open targets[i].
        int[] links = {R.id.imgOtherAppID, R.id.imgCaricatureID, R.id.imgVecchiID};
        String[] targets = {NoSmokeAct.GOOGLE_PLAY_MARKET, NoSmokeAct.GOOGLE_PLAY_APP_CARICATURE,
                NoSmokeAct.GOOGLE_PLAY_APP_VECCHI};
        for (int i = 0; i < links.length; i++) {
            Intent started = clickAndGetStarted(links[i]);
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(targets[i]), started.getData());
        }
    }

    @Test
    public void shareOpensAChooser() {
        Intent chooser = clickAndGetStarted(R.id.imgShareID);
        assertShareChooser(act, chooser);
    }

    static void assertShareChooser(NoSmokeAct act, Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // EXTRA_TITLE holds a CharSequence, so it is turned into a String before comparing.
        assertEquals(act.getString(R.string.wall_info), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser carries the actual send intent inside EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Sharing With Friends", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(NoSmokeAct.APP_SHARE_LINK, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
