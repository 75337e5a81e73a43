/*
 * An Activity that hosts DevelopMenuFragment, answers its two callbacks, and captures from the USB
 * sensor. A picked file and each file in Pictures both end in scoreLiveness. scoreLiveness checks
 * the length against the device's image size, scores the bytes, and prints the score back from the
 * menu's pref_lfdscore summary. captureFromSensor binds the shared device field to the first USB
 * device and runs captureSingle. It blocks until a listener callback fires or 30 seconds pass. The
 * success callback hands the RAW_8 pixels to saveCapture, which follows the DevelopDataHandler
 * settings.
 */
package example;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import app.develop.CaptureListener;

import com.norlezo.DevelopMenu;
import com.norlezo.DevelopMenuFragment;
import com.norlezo.IBioMiniDevice;
import com.norlezo.enums.DevelopDataHandler;
import com.norlezo.devices.BioMiniSlim3;
import com.norlezo.devices.util;
import com.norlezo.usb.UsbHandlerAndroidSlim3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's caller: an Activity that shows the develop menu, scores image files for liveness
 * when the menu asks, and captures a finger from the USB sensor.
 */
public class ExampleHost extends FragmentActivity implements DevelopMenu {

    /**
     * Request code that onActivityResult checks; results for any other code are ignored.
     */
    static final int PICK_IMAGE_FILE = 1;

    /**
     * Created with the Activity but attached in onCreate; findPreference is usable only after
     * that.
     */
    final DevelopMenuFragment menu = new DevelopMenuFragment();
    /**
     * One device for every path; its transport stays null until captureFromSensor sets it.
     */
    final BioMiniSlim3 device = new BioMiniSlim3();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place when the fragment's views inflate.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);
        // commitNow attaches the fragment synchronously, so the menu's preferences exist as soon
        // as setup() returns.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, menu).commitNow();
    }

    @Override
    public void showFileChooser(String key) {
        // The key is not used: every chooser uses the same request code, and any MIME type may be
        // picked, leaving the size check to scoreLiveness.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), PICK_IMAGE_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns here before data, which may then be null, is touched.
        if (requestCode != PICK_IMAGE_FILE || resultCode != RESULT_OK) {
            return;
        }
        // The stream is closed by try-with-resources even when reading throws.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; the buffer is never empty, so
            // 0 cannot stall it.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The name shown is the URI's last segment, e.g. capture.raw for a file URI.
            scoreLiveness(data.getData().getLastPathSegment(), bytes.toByteArray());
        } catch (IOException e) {
            // Read errors are printed and not rethrown, so the Activity keeps running.
            System.out.println("Cannot read " + data.getData() + ": " + e);
        }
    }

    @Override
    public void doLfdFromFolder() {
        // listFiles returns null when Pictures is missing or not a directory, which the next line
        // turns into an empty loop.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        for (File file : files == null ? new File[0] : files) {
            try {
                // A subdirectory makes readAllBytes throw IOException, which is caught and printed
                // so the other files are still scored.
                scoreLiveness(file.getName(), java.nio.file.Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                System.out.println("Cannot read " + file + ": " + e);
            }
        }
    }

    /** Scores one image of 8-bit gray pixels of the sensor's size and shows the score. */
    void scoreLiveness(String name, byte[] image) {
        int width = device.getImageWidth();
        int height = device.getImageHeight();
        // Shorter input is skipped; input at least width*height bytes long is passed whole, with
        // any extra bytes included.
        if (image.length < width * height) {
            System.out.println("Skipped " + name + ": " + image.length + " bytes, shorter than one " + width + " x " + height + " image");
            return;
        }
        // The score is shown through the menu, and the next line reads back the summary that
        // updateLfdScore set.
        menu.updateLfdScore(device.getLfdScoreFromImageFile(image));
        System.out.println("LFD " + name + ": " + menu.findPreference("pref_lfdscore").getSummary());
    }

    /** Saves the capture to Pictures when the menu's switch is on, in the format the menu picks. */
    void saveCapture(byte[] raw) {
        // The same settings instance that the menu's switch and format list change.
        DevelopDataHandler settings = DevelopDataHandler.getInstance();
        if (!settings.getAutoSaveCaptureImage()) {
            return;
        }
        int width = device.getImageWidth();
        int height = device.getImageHeight();
        // Codes 0, 1 and 2 pick RAW, BMP and JPEG; any other value saves nothing.
        switch (settings.getLfdImageFileFormat()) {
            // RAW is given a byte count rather than the two dimensions.
            case 0: util.saveRaw("capture", raw, width * height); break;
            case 1: util.saveBmp("capture", raw, width, height); break;
            case 2: util.saveJpeg("capture", raw, width, height); break;
        }
    }

    /** Captures one finger with image and template from the first USB device. */
    void captureFromSensor() throws InterruptedException {
        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
        // With no USB device attached, next() throws NoSuchElementException.
        UsbDevice usbDevice = usbManager.getDeviceList().values().iterator().next();
        // The transport has to be set before initDevice runs.
        device.transport = new UsbHandlerAndroidSlim3(usbManager, usbDevice);
        // initDevice's result is only printed; capture goes ahead whatever it returned.
        System.out.println("initDevice: " + device.initDevice(0) + ", " + device.deviceInfo.deviceName);

        IBioMiniDevice.CaptureOption option = new IBioMiniDevice.CaptureOption();
        option.captureImage = true;
        // With this set, the listener's template argument carries an extracted template.
        option.captureTemplate = true;
        // Both the success and the error callback count this down, so either one releases the
        // await.
        CountDownLatch captured = new CountDownLatch(1);
        device.captureSingle(option, new CaptureListener() {
            @Override
            public boolean onCaptureEx(Object context, IBioMiniDevice.CaptureOption option, Bitmap image, IBioMiniDevice.TemplateData template, IBioMiniDevice.FingerState state) {
                System.out.println("Captured image: " + image.getWidth() + " x " + image.getHeight() + ", template: " + template.data.length + " bytes");
                byte[] raw = device.getCaptureImageAsRAW_8();
                System.out.println("RAW_8: " + raw.length + " bytes, 19794-4 record: " + device.getCaptureImageAs19794_4().length + " bytes");
                // Saving happens only on the success path, after the image and record sizes are
                // printed.
                saveCapture(raw);
                captured.countDown();
                return true;
            }

            @Override
            public void onCapture(Object context, IBioMiniDevice.FingerState state) {
            }

            @Override
            public void onCaptureError(Object context, int errorCode, String message) {
                System.out.println("Capture error " + errorCode + ": " + message);
                captured.countDown();
            }
        }, false);
        // The await's result is ignored: after 30 seconds with no callback, the method just
        // returns.
        captured.await(30, TimeUnit.SECONDS);
    }
}
