/*
 * Resolves the launcher intent through the package manager, takes MainActivity through its full
 * lifecycle, then runs pending main-looper work so the views hold their final state before they
 * are read. The content tree is printed leaf by leaf and the whole decor view is drawn into a
 * bitmap written as PNG.
 */
package com.quaveno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: Robolectric plays the device. Opens the launcher's activity, prints what
 * each of its views shows and saves a screenshot to target/main-activity.png. Its name keeps it
 * out of the normal test run: `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launching " + launch.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and makes the activity visible, so the
        // views are laid out and the decor has a size.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + activity.getTitle());
        print(activity.findViewById(android.R.id.content));

        View decor = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes this draw produce real pixels; the bitmap matches the decor's
        // laid-out size.
        Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screenshot));
        // The relative path resolves against the working directory, the project root under Maven;
        // the target directory must already exist or opening fails.
        try (FileOutputStream out = new FileOutputStream("target/main-activity.png")) {
            // PNG is lossless, so the quality argument has no effect.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-activity.png");
    }

    /**
     * Only leaves are printed: groups recurse depth-first in child order and print nothing
     * themselves, so an empty group adds no line.
     */
    static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
            return;
        }
        String shown = "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text shows the hint instead, printed as "null" when none is set.
            shown = text.length() > 0 ? "\"" + text.getText() + "\"" : "(hint) \"" + text.getHint() + "\"";
        }
        if (view instanceof CompoundButton) {
            // Buttons are TextViews, so a checkbox keeps its label and gets its state appended, as
            // in "\"Dim\" [on]".
            shown += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
        }
        if (view instanceof SeekBar) {
            // A SeekBar is not a TextView, so this is its whole description, for example "40 of
            // 100".
            shown = ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax();
        }
        // Other leaves, such as an ImageView, print an empty description after the colon.
        System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
    }
}
