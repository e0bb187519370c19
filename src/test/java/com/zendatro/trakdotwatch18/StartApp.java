/*
 * Runs the single test method start through JUnit from main, so AppCase's setup and Robolectric
 * apply outside a test runner. A local weather server runs for the whole of start and is stopped
 * in a finally block. start connects, lets 500 ms pass, prints every visible non-empty text in
 * MainActivity's view tree and the number of frames the watch received, then writes a PNG of the
 * decor view. Native graphics mode is needed so that drawing into the bitmap produces real pixels.
 */
package com.zendatro.trakdotwatch18;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;

import weather.WeatherServer;

/**
 * The start: not a test. As a phone would, it gives the app Bluetooth LE, on, and the real
 * MainService bound to MainActivity (see Phone), with the watch and weather stand-ins running;
 * then it launches MainActivity, connects to the stand-in watch through the Connect button and
 * the device list, prints what the screen shows and writes target/start.png. main() runs it
 * under Robolectric; the README gives the command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppCase {

    public static void main(String[] args) {
        // Only start runs; failures are printed as stack traces and the exit code is 0 on success
        // and 1 otherwise.
        Result result = new JUnitCore().run(Request.method(StartApp.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        // The CSV path is relative to the working directory.
        WeatherServer weather = new WeatherServer(WeatherServer.DEFAULT_PORT, Paths.get("stubs/weather/forecast.csv"));
        weather.start();
        try {
            connect();
            Phone.pass(500);
            System.out.println("MainActivity shows:");
            print(activity.getWindow().getDecorView(), "  ");
            System.out.println("The watch received " + watch.frames().size() + " frames.");

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; a view with zero width or height
            // makes createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new android.graphics.Canvas(bitmap));
            // FileOutputStream creates no directories, so target/ must already exist.
            try (OutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        } finally {
            weather.stop();
        }
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children get the same indent, so the output is one flat list in tree order.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
