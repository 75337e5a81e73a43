package natives;

import com.norlezo.android.BioMiniJniTest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native test library "biominijnitest" behind BioMiniJniTest, which can't be had
 * here. Registered for every test run in robolectric.properties.
 */
@Implements(value = BioMiniJniTest.class, isInAndroidSdk = false)
public class ShadowBioMiniJniTest {

    /** Fills maxSize bytes with a counting pattern and reports that size. */
    @Implementation
    protected static int CreateDummyTemplate(byte[] template, int[] templateSize, int maxSize) {
        for (int i = 0; i < maxSize; i++) {
            template[i] = (byte) i;
        }
        templateSize[0] = maxSize;
        return 0;
    }
}
