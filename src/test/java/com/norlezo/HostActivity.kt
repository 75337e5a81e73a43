package com.norlezo

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.robolectric.Robolectric

/**
 * The library's caller in the tests: a FragmentActivity that implements DevelopMenu, shows one
 * fragment and records the menu's calls to it.
 */
class HostActivity : FragmentActivity(), DevelopMenu {
    val calls = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        super.onCreate(savedInstanceState)
    }

    override fun showFileChooser(key: String) {
        calls.add("showFileChooser:$key")
    }

    override fun doLfdFromFolder() {
        calls.add("doLfdFromFolder")
    }

    companion object {
        fun <T : Fragment> show(fragment: T): T {
            val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
            return fragment
        }
    }
}
