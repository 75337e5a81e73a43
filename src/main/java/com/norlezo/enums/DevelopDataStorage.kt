/*
 * Stores developer settings in the app-private SharedPreferences file named by PREFERENCES_NAME
 * and copies two of them into the DevelopDataHandler singleton. Construction runs
 * setDefaultPrefValue, which opens the preferences through setContextInfo before it reads
 * autoSaveCaptureImage and lfdImageFileFormat. Every other accessor dereferences mPreference with
 * !!, so it relies on that step having run first. Each write goes through commit, which blocks
 * until the value is saved. getInstance(context) creates one shared instance, and the no-argument
 * overload only returns it.
 */
package com.norlezo.enums

import android.content.Context
import android.content.SharedPreferences
import com.norlezo.util.Logger

class DevelopDataStorage(context: Context) {
    val PREFERENCES_NAME = "biomini_develop"
    private val DEFAULT_VALUE_STRING = "-1"
    /**
     * Because this default is null, getStringSet returns null for a key that was never stored.
     */
    private var DEFAULT_VALUE_STRINGSET: Set<String>? = null
    private var DEFAULT_VALUE_BOOLEAN = false
    private var DEFAULT_VALUE_INT = 0
    private var DEFAULT_VALUE_LONG: Long = 0
    private var DEFAULT_VALUE_FLOAT = 0f
    private val LFD_IMAGE_FILE_FORMAT_KEY = "lfd_file_format"
    private val SAVE_CAPTURE_IMAGE_KEY = "save_capture_image"
    private var mContext: Context? = null
    private var mPreference: SharedPreferences? = null

    fun setContextInfo(context: Context) {
        mContext = context
        // Calling this again swaps the preferences handle that every getter and setter below uses.
        mPreference = mContext!!.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    init {
        setDefaultPrefValue(context)
    }

    fun setDefaultPrefValue(context: Context) {
        Logger.start()

        /**
         * Set context for get preferences
         */
        setContextInfo(context)

        // The values are read once here, and the setters below only write preferences, so the
        // handler keeps these values until setDefaultPrefValue runs again.
        DevelopDataHandler.getInstance().autoSaveCaptureImage = autoSaveCaptureImage
        DevelopDataHandler.getInstance().lfdImageFileFormat = lfdImageFileFormat
    }

    fun setString(key: String?, value: String?) {
        val mEditor = mPreference!!.edit()
        mEditor.putString(key, value)
        // commit writes synchronously, so a getter called right after this sees the new value.
        mEditor.commit()
    }

    fun setStringSet(key: String?, dataSet: Set<String>?) {
        val mEditor = mPreference!!.edit()
        mEditor.putStringSet(key, dataSet)
        mEditor.commit()
    }

    fun setBoolean(key: String?, value: Boolean) {
        val mEditor = mPreference!!.edit()
        mEditor.putBoolean(key, value)
        mEditor.commit()
    }

    fun setInt(key: String?, value: Int) {
        val mEditor = mPreference!!.edit()
        mEditor.putInt(key, value)
        mEditor.commit()
    }

    fun setLong(key: String?, value: Long) {
        val mEditor = mPreference!!.edit()
        mEditor.putLong(key, value)
        mEditor.commit()
    }

    fun setFloat(key: String?, value: Float) {
        val mEditor = mPreference!!.edit()
        mEditor.putFloat(key, value)
        mEditor.commit()
    }

    fun getString(key: String?): String? {
        // A missing key returns "-1" instead of null.
        return mPreference!!.getString(key, DEFAULT_VALUE_STRING)
    }

    fun getStringSet(key: String?): Set<String>? {
        return mPreference!!.getStringSet(key, DEFAULT_VALUE_STRINGSET)
    }

    fun getBoolean(key: String?): Boolean {
        return mPreference!!.getBoolean(key, DEFAULT_VALUE_BOOLEAN)
    }

    fun getInt(key: String?): Int {
        return mPreference!!.getInt(key, DEFAULT_VALUE_INT)
    }

    fun getLong(key: String?): Long {
        return mPreference!!.getLong(key, DEFAULT_VALUE_LONG)
    }

    fun getFloat(key: String?): Float {
        return mPreference!!.getFloat(key, DEFAULT_VALUE_FLOAT)
    }

    fun removeKey(key: String?) {
        val edit = mPreference!!.edit()
        edit.remove(key)
        edit.commit()
    }

    /**
     * This removes every key, so afterwards autoSaveCaptureImage reads false and
     * lfdImageFileFormat reads 0.
     */
    fun clear(context: Context?) {
        val edit = mPreference!!.edit()
        edit.clear()
        edit.commit()
    }

    /**
     * This is backed by SAVE_CAPTURE_IMAGE_KEY and reads false until it is first set.
     */
    var autoSaveCaptureImage: Boolean
        get() {
            return mPreference!!.getBoolean(SAVE_CAPTURE_IMAGE_KEY, DEFAULT_VALUE_BOOLEAN)
        }
        set(value) {
            setBoolean(SAVE_CAPTURE_IMAGE_KEY, value)
        }

    /**
     * This is backed by LFD_IMAGE_FILE_FORMAT_KEY and reads 0 when the key is absent.
     */
    var lfdImageFileFormat: Int
        get() {
            return mPreference!!.getInt(LFD_IMAGE_FILE_FORMAT_KEY, DEFAULT_VALUE_INT)
        }
        set(value) {
            setInt(LFD_IMAGE_FILE_FORMAT_KEY, value)
        }

    companion object {
        @Volatile
        private var instance: DevelopDataStorage? = null

        @JvmStatic
        fun getInstance(context: Context): DevelopDataStorage {
            // The volatile field is read without a lock, then checked again inside it, so
            // concurrent first callers share one instance, and the context passed on later calls
            // is ignored.
            return instance ?: synchronized(this) {
                instance ?: DevelopDataStorage(context).also {
                    instance = it
                }
            }
        }

        /**
         * The instance made so far by getInstance(context), or null.
         */
        @JvmStatic
        fun getInstance(): DevelopDataStorage? {
            return instance
        }
    }
}
