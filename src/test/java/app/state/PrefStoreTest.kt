/*
 * Tests PrefStore, a SharedPreferences-backed singleton over the "biomini_develop" file. The tests
 * cover missing-key defaults, typed round trips, remove and clear, and instance reuse. They also
 * check that stored values are mirrored into SessionState when the store is first created.
 * resetSingletons runs before each test, so every test starts with no instances.
 */
package app.state

import android.content.Context
import com.norlezo.resetSingletons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefStoreTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Without this reset, the getInstance() null check in the second test would fail after the
     * first test ran.
     */
    @Before
    fun freshStores() = resetSingletons()

    @Test
    fun typedValuesRoundTripAndMissingOnesReadAsDefaults() {
        val store = PrefStore.getInstance(context)
        // A missing string reads as "-1", not null, while a missing string set reads as null.
        assertEquals("-1", store.getString("s"))
        assertNull(store.getStringSet("set"))

        store.putString("s", "text")
        store.putStringSet("set", setOf("a", "b"))
        store.putBoolean("b", true)
        store.putInt("i", 7)
        // 1 shl 40 is beyond Int range, so this checks that longs are stored at full width.
        store.putLong("l", 1L shl 40)
        store.putFloat("f", 2.5f)
        assertEquals("text", store.getString("s"))
        assertEquals(setOf("a", "b"), store.getStringSet("set"))
        assertTrue(store.getBoolean("b"))
        assertEquals(7, store.getInt("i"))
        assertEquals(1L shl 40, store.getLong("l"))
        // A zero delta works because 2.5 is exact in binary floating point.
        assertEquals(2.5f, store.getFloat("f"), 0f)

        store.remove("s")
        assertEquals("-1", store.getString("s"))
        store.clear(context)
        // After clear, a missing int reads as 0.
        assertEquals(0, store.getInt("i"))
    }

    @Test
    fun getInstanceKeepsOneAndMirrorsTheStoredValues() {
        // The no-argument getInstance creates nothing; before a Context-taking call it returns
        // null.
        assertNull(PrefStore.getInstance())
        // commit writes synchronously, so the values are in the file before the store is first
        // created.
        context.getSharedPreferences("biomini_develop", Context.MODE_PRIVATE).edit()
            .putInt("lfd_file_format", 2).putBoolean("save_capture_image", true).commit()
        val store = PrefStore.getInstance(context)
        assertSame(store, PrefStore.getInstance(context))
        assertSame(store, PrefStore.getInstance())
        // The format and save switch read from the file when the store was created appear in
        // SessionState.
        assertEquals(2, SessionState.getInstance().fileFormat)
        assertTrue(SessionState.getInstance().saveCapture)
    }

    @Test
    fun inMemoryStatesAreShared() {
        // SessionState and CaptureConfig keep one instance each and need no Context.
        assertSame(SessionState.getInstance(), SessionState.getInstance())
        assertSame(CaptureConfig.getInstance(), CaptureConfig.getInstance())
    }
}
