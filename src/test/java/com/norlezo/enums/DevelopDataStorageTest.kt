/*
 * Checks DevelopDataStorage's typed get and set, its defaults for missing keys, and key removal
 * and clearing. It also checks that getInstance(context) builds one instance, that later
 * getInstance() calls return it, and that it copies the stored develop settings into
 * DevelopDataHandler. Singletons are reset before each test, so an instance tied to an earlier
 * test's application is never reused.
 */
package com.norlezo.enums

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
class DevelopDataStorageTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshStores() = resetSingletons()

    @Test
    fun typedValuesRoundTripAndMissingOnesReadAsDefaults() {
        val storage = DevelopDataStorage.getInstance(context)
        // A missing string reads as "-1" and a missing set as null.
        assertEquals("-1", storage.getString("s"))
        assertNull(storage.getStringSet("set"))

        storage.setString("s", "text")
        storage.setStringSet("set", setOf("a", "b"))
        storage.setBoolean("b", true)
        storage.setInt("i", 7)
        // 1 shl 40 exceeds the int range, so a long cut down to an int would fail the round trip.
        storage.setLong("l", 1L shl 40)
        storage.setFloat("f", 2.5f)
        assertEquals("text", storage.getString("s"))
        assertEquals(setOf("a", "b"), storage.getStringSet("set"))
        assertTrue(storage.getBoolean("b"))
        assertEquals(7, storage.getInt("i"))
        assertEquals(1L shl 40, storage.getLong("l"))
        // A zero delta works because 2.5 is exact in a float.
        assertEquals(2.5f, storage.getFloat("f"), 0f)

        storage.removeKey("s")
        assertEquals("-1", storage.getString("s"))
        // After clear, a missing int reads as 0.
        storage.clear(context)
        assertEquals(0, storage.getInt("i"))
    }

    @Test
    fun getInstanceKeepsOneAndMirrorsTheStoredValues() {
        // The no-argument getInstance returns null until one call has supplied a context.
        assertNull(DevelopDataStorage.getInstance())
        // The values are written before getInstance(context), so they must be read when the
        // instance is created and passed on to DevelopDataHandler.
        context.getSharedPreferences("biomini_develop", Context.MODE_PRIVATE).edit()
            .putInt("lfd_file_format", 2).putBoolean("save_capture_image", true).commit()
        val storage = DevelopDataStorage.getInstance(context)
        assertSame(storage, DevelopDataStorage.getInstance(context))
        assertSame(storage, DevelopDataStorage.getInstance())
        assertEquals(2, DevelopDataHandler.getInstance().lfdImageFileFormat)
        assertTrue(DevelopDataHandler.getInstance().autoSaveCaptureImage)
    }

    @Test
    fun inMemoryHandlersAreShared() {
        // Both in-memory handlers come into being on their first getInstance call, with no context
        // needed.
        assertSame(DevelopDataHandler.getInstance(), DevelopDataHandler.getInstance())
        assertSame(DeviceDataHandler.getInstance(), DeviceDataHandler.getInstance())
    }
}
