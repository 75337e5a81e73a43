package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sensor.FakeSensor;

/**
 * Runs the example under Robolectric, its Android host, with the stand-in sensor from stubs/ on
 * the USB bus: the menu's save switch on, a capture, then the menu's "LFD from folder" and "LFD from image file".
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        System.out.println(); // after JUnit's progress dot
        FakeSensor sensor = new FakeSensor();
        FakeSensor.attach(sensor);
        // A finger darkening the left half; BioMiniSlim3's capture rule waits for a finger count over 1.
        byte[] finger = new byte[FakeSensor.WIDTH * FakeSensor.HEIGHT];
        Arrays.fill(finger, (byte) FakeSensor.BACKGROUND);
        for (int row = 0; row < FakeSensor.HEIGHT; row++) {
            Arrays.fill(finger, row * FakeSensor.WIDTH, row * FakeSensor.WIDTH + FakeSensor.WIDTH / 2, (byte) 60);
        }
        sensor.placeFinger(finger, 2, true, 100);

        ExampleHost host = Robolectric.buildActivity(ExampleHost.class).setup().get();
        host.menu.findPreference("save_capture_image").performClick(); // on; the format stays RAW
        host.captureFromSensor();

        host.menu.findPreference("pref_lfd_from_folder").performClick();

        host.menu.findPreference("pref_lfd_from_image_file").performClick();
        Intent chooser = shadowOf(host).getNextStartedActivityForResult().intent;
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "capture.raw");
        shadowOf(host).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }
}
