package com.norlezo

import android.content.Context
import androidx.preference.ListPreference
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DevelopMenuFragmentTest {

    @Test
    fun opensShowingTheStoredFormat() {
        RuntimeEnvironment.getApplication().getSharedPreferences("biomini_develop", Context.MODE_PRIVATE)
            .edit().putInt("lfd_file_format", 2).commit()
        val fragment = HostActivity.show(DevelopMenuFragment())
        val format = fragment.findPreference<ListPreference>("pref_lfd_file_format")!!
        assertEquals("JPEG", format.summary)
        assertEquals("2", format.value)
    }
}
