/*
 * Checks that saveCapture writes nothing while the menu's save switch is off. It also checks that
 * exactly one BMP file is written after the switch is turned on and format "1" is chosen.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import androidx.preference.ListPreference;

import com.norlezo.SingletonsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleHostTest {

    @Test
    public void savesTheCaptureOnlyWhenTheMenuSaysSoInTheFormatItPicks() {
        // Clears the shared settings so that no switch state from an earlier test carries over.
        SingletonsKt.resetSingletons();
        ExampleHost host = Robolectric.buildActivity(ExampleHost.class).setup().get();
        byte[] raw = new byte[host.device.getImageWidth() * host.device.getImageHeight()];
        // The switch is still off here, so this call must not write the file the final assertion
        // counts.
        host.saveCapture(raw);

        host.menu.findPreference("save_capture_image").performClick();
        ((ListPreference) host.menu.findPreference("pref_lfd_file_format")).callChangeListener("1");
        host.saveCapture(raw);

        String[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list();
        // A single file proves that the first call saved nothing.
        assertEquals(1, saved.length);
        assertTrue(saved[0].endsWith(".bmp"));
    }
}
