package com.norlezo

/**
 * The host Activity of DevelopMenuFragment implements this; the fragment casts its context to it.
 */
interface DevelopMenu {
    fun showFileChooser(key: String)

    fun doLfdFromFolder()
}
