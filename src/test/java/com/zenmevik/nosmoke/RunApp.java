/*
 * Runs the app rather than checking it: it builds the splash, saves a picture of it, presses it,
 * and then builds the main screen from the intent the splash started. save draws each decor view
 * into a bitmap and writes it out as a PNG. NATIVE graphics mode makes that drawing produce real
 * pixels.
 */
package com.zenmevik.nosmoke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host: the launcher's splash screen, a press on it, and
 * the screen that the splash opens. What each window shows is saved in target/screens/.
 * Run with: mvn -B test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws IOException {
        Activity splash = Robolectric.buildActivity(StartApplication.class).setup().get();
        save(splash, "splash.png");

        // Both event times use the current uptime; a single ACTION_DOWN is enough, because
        // StartApplicationTest shows that only a press starts the next screen.
        long now = SystemClock.uptimeMillis();
        splash.findViewById(R.id.splashId)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Null if the press started nothing; the main screen is then built without an intent.
        Intent next = shadowOf(splash).getNextStartedActivity();

        Activity main = Robolectric.buildActivity(NoSmokeAct.class, next).setup().get();
        save(main, "main.png");
    }

    private static void save(Activity activity, String name) throws IOException {
        View window = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must already have been
        // laid out by setup().
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/screens", name);
        // The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream throws
        // instead.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
