/*
 * Runs every check twice, once on DevelopMenuFragment and once on DevelopSettingsFragment. Before
 * each pass it wipes the "biomini_develop" preferences and drops the stores' kept instances, so
 * the screen starts from stored state alone. HostActivity.show attaches the screen to a fresh
 * activity and commits at once, so its preferences can be read right away. The tests check that
 * the list and switch show what is stored, that a change reaches the preferences file,
 * DevelopDataStorage and DevelopDataHandler together, that clicks reach the host's DevelopMenu
 * methods, and that clearing the pictures folder reports its outcome through a toast.
 */
package com.norlezo

import android.content.Context
import android.os.Environment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import app.develop.DevelopSettingsFragment
import com.norlezo.enums.DevelopDataHandler
import com.norlezo.enums.DevelopDataStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Each job runs on both screens: DevelopMenuFragment and its copy DevelopSettingsFragment.
 */
@RunWith(RobolectricTestRunner::class)
class DevelopMenuFragmentTest {

    /**
     * A getter, so each use asks the current test's application for the file. This is the same
     * file name that DevelopDataStorage.getInstance reads its mirrored values from.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("biomini_develop", Context.MODE_PRIVATE)

    private fun forEachScreen(check: (PreferenceFragmentCompat) -> Unit) {
        for (screen in listOf({ DevelopMenuFragment() }, { DevelopSettingsFragment() })) {
            // Clearing comes before resetSingletons because a store rebuilt afterwards then reads
            // an empty file, so the second screen does not inherit the first screen's changes.
            prefs.edit().clear().commit()
            resetSingletons()
            check(HostActivity.show(screen()))
        }
    }

    /**
     * findPreference returns null for an unknown key, and the !! turns a renamed key into an
     * immediate failure.
     */
    private fun PreferenceFragmentCompat.format() = findPreference<ListPreference>("pref_lfd_file_format")!!
    private fun PreferenceFragmentCompat.saveSwitch() = findPreference<SwitchPreference>("save_capture_image")!!
    private fun PreferenceFragmentCompat.click(key: String) = findPreference<Preference>(key)!!.performClick()

    @Test
    fun opensShowingTheStoredValues() = forEachScreen { fresh ->
        assertEquals("RAW", fresh.format().summary)
        // The list's value is the stored int as a string: with nothing stored it is "0", shown as
        // RAW.
        assertEquals("0", fresh.format().value)
        assertFalse(fresh.saveSwitch().isChecked)

        // A stored 2 must come back as entry "JPEG" with value "2". Together with 0 for RAW and 1
        // for BMP, the stored int lines up with the list position.
        prefs.edit().putInt("lfd_file_format", 2).putBoolean("save_capture_image", true).commit()
        // Reset again so the new screen's stores read the file just written instead of keeping
        // their earlier values; newInstance builds the same screen class afresh.
        resetSingletons()
        val stored = HostActivity.show(fresh.javaClass.newInstance())
        assertEquals("JPEG", stored.format().summary)
        assertEquals("2", stored.format().value)
        assertTrue(stored.saveSwitch().isChecked)
    }

    @Test
    fun choosingAFormatStoresAndMirrorsIt() = forEachScreen { screen ->
        screen.format().callChangeListener("1")
        assertEquals("BMP", screen.format().summary)
        assertEquals("1", screen.format().value)
        // The one choice must appear in all three places: the storage singleton, the preferences
        // file (the -1 default exposes a missing write) and the in-memory handler.
        assertEquals(1, DevelopDataStorage.getInstance()!!.lfdImageFileFormat)
        assertEquals(1, prefs.getInt("lfd_file_format", -1))
        assertEquals(1, DevelopDataHandler.getInstance().lfdImageFileFormat)
    }

    @Test
    fun togglingSaveCaptureStoresAndMirrorsIt() = forEachScreen { screen ->
        screen.click("save_capture_image")
        assertTrue(screen.saveSwitch().isChecked)
        assertTrue(prefs.getBoolean("save_capture_image", false))
        assertTrue(DevelopDataHandler.getInstance().autoSaveCaptureImage)
    }

    @Test
    fun lfdClicksCallTheHost() = forEachScreen { screen ->
        screen.click("pref_lfd_from_image_file")
        screen.click("pref_lfd_from_folder")
        // The file chooser receives the clicked key, and the two calls are recorded in click
        // order.
        assertEquals(listOf("showFileChooser:pref_lfd_from_image_file", "doLfdFromFolder"), (screen.activity as HostActivity).calls)
    }

    @Test
    fun scoreIsShownUnderLfdScore() = forEachScreen { screen ->
        when (screen) {
            is DevelopMenuFragment -> screen.updateLfdScore(37)
            is DevelopSettingsFragment -> screen.updateScoreSummary(37)
        }
        // Both screens must show the same summary text, though each names its update method
        // differently.
        assertEquals("score : 37", screen.findPreference<Preference>("pref_lfdscore")!!.summary)
    }

    @Test
    fun clearImageFolderDeletesThePictures() = forEachScreen { screen ->
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // With no files in Pictures, the screen reports that there is nothing to clear.
        screen.click("clear_image_folder")
        assertEquals("File is not exist.", ShadowToast.getTextOfLatestToast())

        // A lone .thumbnails entry still counts as nothing to clear.
        File(pictures, ".thumbnails").createNewFile()
        ShadowToast.reset()
        screen.click("clear_image_folder")
        assertEquals("File is not exist.", ShadowToast.getTextOfLatestToast())

        // Once real pictures are present, the click deletes everything, the .thumbnails entry
        // included, and leaves the folder empty.
        File(pictures, "a.raw").writeBytes(ByteArray(4))
        File(pictures, "b.bmp").writeBytes(ByteArray(4))
        screen.click("clear_image_folder")
        assertEquals("Clear Image Folder is complete.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, pictures.listFiles()!!.size)
    }
}
