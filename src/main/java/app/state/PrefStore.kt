/*
 * Wraps a private SharedPreferences file behind typed put and get methods, and mirrors two of its
 * settings into the SessionState singleton. Building an instance opens the file and copies the
 * stored save-capture flag and file format into SessionState. Writes go through a fresh editor and
 * are committed synchronously. Reads of a missing key return the fixed defaults held in the
 * fields. The companion keeps one shared instance.
 */
package app.state

import android.content.Context
import android.content.SharedPreferences
import com.norlezo.util.Logger

class PrefStore(context: Context) {

    val prefFileName: String = "biomini_develop"
    /**
     * Returned by getString when the key is absent, so a missing string reads as "-1" rather than
     * null.
     */
    private val defaultString: String = "-1"
    /**
     * Stays null, so getStringSet returns null for a missing key.
     */
    private var defaultStringSet: Set<String>? = null
    private var defaultBoolean: Boolean = false
    private var defaultInt: Int = 0
    private var defaultLong: Long = 0
    private var defaultFloat: Float = 0f
    private var context: Context? = null
    private var prefs: SharedPreferences? = null

    private val keyFileFormat: String = "lfd_file_format"
    private val keySaveCapture: String = "save_capture_image"

    init {
        init(context)
    }

    /**
     * @param context Context used to open the preference file.
     */
    fun init(context: Context) {
        Logger.start()
        initPrefs(context)
        // Must follow initPrefs, since both getters dereference prefs with !! and would throw
        // before it is set.
        SessionState.getInstance().saveCapture = getSaveCapture()
        SessionState.getInstance().fileFormat = getFileFormat()

    }

    private fun initPrefs(context: Context) {
        this.context = context
        prefs = this.context!!.getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
    }

    fun putString(key: String?, value: String?) {
        val pref = prefs!!.edit()
        pref.putString(key, value)
        // commit blocks until the write reaches disk; its boolean success result is dropped here.
        pref.commit()
    }

    fun putStringSet(key: String?, value: Set<String>?) {
        val pref = prefs!!.edit()
        pref.putStringSet(key, value)
        pref.commit()
    }

    fun putBoolean(key: String?, value: Boolean) {
        val pref = prefs!!.edit()
        pref.putBoolean(key, value)
        pref.commit()
    }

    fun putInt(key: String?, value: Int) {
        val pref = prefs!!.edit()
        pref.putInt(key, value)
        pref.commit()
    }

    fun putLong(key: String?, value: Long) {
        val pref = prefs!!.edit()
        pref.putLong(key, value)
        pref.commit()
    }

    fun putFloat(key: String?, value: Float) {
        val pref = prefs!!.edit()
        pref.putFloat(key, value)
        pref.commit()
    }

    fun getString(key: String?): String? {
        return prefs!!.getString(key, defaultString)
    }

    fun getStringSet(key: String?): Set<String>? {
        return prefs!!.getStringSet(key, defaultStringSet)
    }

    fun getBoolean(key: String?): Boolean {
        return prefs!!.getBoolean(key, defaultBoolean)
    }

    fun getInt(key: String?): Int {
        return prefs!!.getInt(key, defaultInt)
    }

    fun getLong(key: String?): Long {
        return prefs!!.getLong(key, defaultLong)
    }

    fun getFloat(key: String?): Float {
        return prefs!!.getFloat(key, defaultFloat)
    }

    fun remove(key: String?) {
        val pref = prefs!!.edit()
        pref.remove(key)
        pref.commit()
    }

    /**
     * Removes every key, including the save-capture and file-format keys, but does not reset the
     * values already copied into SessionState.
     */
    fun clear(context: Context?) {
        val pref = prefs!!.edit()
        pref.clear()
        pref.commit()
    }

    fun getSaveCapture(): Boolean {
        return prefs!!.getBoolean(keySaveCapture, defaultBoolean)
    }

    fun setSaveCapture(enable: Boolean) {
        // Writes only to the file; SessionState.saveCapture is refreshed only when init runs
        // again.
        return putBoolean(keySaveCapture, enable)
    }

    fun getFileFormat(): Int {
        return prefs!!.getInt(keyFileFormat, defaultInt)
    }

    fun setFileFormat(format: Int) {
        return putInt(keyFileFormat, format)
    }

    companion object {

        @Volatile
        private var instance: PrefStore? = null

        @JvmStatic
        fun getInstance(context: Context): PrefStore {
            // Double-checked locking: only the context passed on the first call is used, and later
            // contexts are ignored.
            return instance ?: synchronized(this) {
                instance ?: PrefStore(context).also {
                    instance = it
                }
            }
        }

        /**
         * The instance made so far by getInstance(context), or null.
         */
        @JvmStatic
        fun getInstance(): PrefStore? {
            // Reads the volatile field without locking.
            return instance
        }
    }
}
