/*
 * Runs MainActivity once under Robolectric from a plain main method and reports what it shows.
 * main hands the class to JUnitCore, which runs start through RobolectricTestRunner. start uses
 * launch and listed, inherited from AppSteps, then measures, lays out and draws the window's decor
 * view into a bitmap that is saved as a PNG.
 */
package net.fennonia.mypasswords;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: does the host's part of a device, which creates GlobalClass from the manifest and
 * launches MainActivity with the launcher's intent, then prints what the main screen shows and
 * writes a picture of it to target/main-screen.png. Robolectric is the host here, and it runs only
 * under a JUnit runner, so main hands this class to JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppSteps {

    public static void main(String[] args) {
        // runClasses uses the class's own @RunWith runner, so the Android environment exists
        // before start runs.
        Result result = JUnitCore.runClasses(Launcher.class);
        // runClasses does not print failures itself, so each stack trace goes to stderr here.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 when start passed and 1 otherwise, so a calling script can tell the two
        // apart.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        EditText searchBox = activity.findViewById(R.id.searchBox);
        Button addButton = activity.findViewById(R.id.buttonAdd);
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Search box: \"" + searchBox.getText() + "\" (hint: " + searchBox.getHint() + ")");
        System.out.println("Sites in the list: " + listed());
        System.out.println("Button: " + addButton.getText() + (addButton.isEnabled() ? "" : " (disabled)"));

        View screen = activity.getWindow().getDecorView();
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        // The decor view must be measured, then laid out, before draw; without both it has no size
        // and the picture comes out empty.
        screen.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, display.widthPixels, display.heightPixels);
        // ARGB_8888 takes 4 bytes a pixel, so a 1080 by 1920 display needs 8,294,400 bytes.
        Bitmap picture = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only because the class asks for NATIVE graphics mode;
        // Robolectric's legacy mode records the calls instead.
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, so target must already exist, or
        // FileOutputStream throws and start fails.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            // The quality of 100 is ignored for PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/main-screen.png");
    }
}
