/*
 * Builds a developer settings screen from an XML resource inside a DevelopMenu host activity.
 * onAttach stores the context and host first, because onCreatePreferences uses the context.
 * onCreatePreferences then binds the preferences, fetches the storage and handler singletons, and
 * shows the stored values. Changes to the LFD image format and capture-saving switch are written
 * to DevelopDataStorage and copied to DevelopDataHandler. Clicks are passed to the host activity,
 * or clear the public Pictures folder locally.
 */
package com.norlezo

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.norlezo.enums.DevelopDataHandler
import com.norlezo.enums.DevelopDataStorage
import com.norlezo.enums.DeviceDataHandler
import com.norlezo.util.Logger
import java.io.File

/**
 * Argument keys that newInstance writes into the bundle and onCreate reads back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [DevelopMenuFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class DevelopMenuFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener,
    Preference.OnPreferenceClickListener {

    /**
     * Codes counted up from 5000: the firmware update event is 5001 and the LFD-from-image-file
     * event is 5002.
     */
    private val BASE_FILE_BROWSER_EVENT = 5000 // For File browser event
    private val FIRMWARE_UPDATE_EVENT = BASE_FILE_BROWSER_EVENT + 1
    private val LFD_FROM_IMAGE_FILE_EVENT = BASE_FILE_BROWSER_EVENT + 2

    /**
     * Both stay null until onAttach runs.
     */
    private var mContext : Context? = null
    private var mActivity: DevelopMenu? = null

    private var mDeviceDataHandler: DeviceDataHandler? = null
    private var mDevelopDataStorage: DevelopDataStorage? = null

    /**
     * Assigned in loadPreference; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mLfdImageFileFormatPref: ListPreference
    private lateinit var mLfdFromImageFilePref: Preference
    private lateinit var mLfdFromFolderPref: Preference
    private lateinit var mLfdScorePref: Preference
    private lateinit var mSaveCaptureImagePref: SwitchPreference
    private lateinit var mClearImageFolderPref: Preference

    /**
     * Filled from the fragment arguments in onCreate; null when no bundle was supplied.
     */
    private var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * The order matters: the XML must be inflated before findPreference can work, and both
     * bindings and storage must exist before pref() reads them.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.develop_menu_pref, rootKey)
        loadPreference()
        mDeviceDataHandler = DeviceDataHandler.getInstance()
        // The !! depends on onAttach having already set mContext.
        mDevelopDataStorage = DevelopDataStorage.getInstance(mContext!!)
        pref()
    }

    private fun pref() {
        Logger.start()

        // LfdImageFileFormat
        Logger.d("getLfdImageFileFormat : " + mDevelopDataStorage?.lfdImageFileFormat)
        // The stored format is used as an index into the entry labels. For example, a stored value
        // of 1 shows the second label and selects it; an index outside the entries throws.
        mLfdImageFileFormatPref.summary = mLfdImageFileFormatPref.entries[mDevelopDataStorage!!.lfdImageFileFormat]
        mLfdImageFileFormatPref.setValueIndex(mDevelopDataStorage!!.lfdImageFileFormat)

        // SaveCaptureImage
        Logger.d("getSaveCaptureImage : " + mDevelopDataStorage?.autoSaveCaptureImage)
        mSaveCaptureImagePref.isChecked = mDevelopDataStorage!!.autoSaveCaptureImage
    }

    /**
     * Returning true accepts every change, so the preference also saves the new value itself.
     * Changes on pref_lfdscore match neither branch and are only accepted.
     */
    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
        Logger.d("START! : " + preference!!.key)

        val key = preference.key
        if (key == "pref_lfd_file_format") {
            Logger.d("pref_lfd_file_format is changed.")
            // The ListPreference delivers the chosen entry value as a string. It is parsed to an
            // int and then used as a position in entries, so values must be numeric strings that
            // match their positions.
            mDevelopDataStorage!!.lfdImageFileFormat = (newValue as String).toInt()
            DevelopDataHandler.getInstance().lfdImageFileFormat = mDevelopDataStorage!!.lfdImageFileFormat
            mLfdImageFileFormatPref.summary = mLfdImageFileFormatPref.entries[mDevelopDataStorage!!.lfdImageFileFormat]
            mLfdImageFileFormatPref.setValueIndex(mDevelopDataStorage!!.lfdImageFileFormat)
            Logger.d("pref_lfd_file_format data check : ${mDevelopDataStorage!!.lfdImageFileFormat}")
        } else if (key == "save_capture_image") {
            Logger.d("save_capture_image is changed.")
            // The switch delivers a Boolean, so the cast holds for this key.
            mDevelopDataStorage!!.autoSaveCaptureImage = newValue as Boolean
            // This mirrors the stored flag into DevelopDataHandler so both agree.
            DevelopDataHandler.getInstance().autoSaveCaptureImage = mDevelopDataStorage!!.autoSaveCaptureImage
            Logger.d("saveCaptureImage data check : ${DevelopDataHandler.getInstance().autoSaveCaptureImage}")
        }

        return true
    }

    /**
     * Returning true marks the click as handled for every key, including ones with no branch.
     */
    override fun onPreferenceClick(preference: Preference?): Boolean {
        Logger.d("START! : " + preference!!.key)

        when (preference.key) {
            "pref_lfd_from_image_file" -> {
                Logger.d("pref_lfd_from_image_file is clicked.")
                // Passes the key so the host activity knows which preference asked for the
                // chooser.
                mActivity?.showFileChooser(preference.key)
            }

            "pref_lfd_from_folder" -> {
                Logger.d("pref_lfd_from_folder is clicked.")
                mActivity?.doLfdFromFolder()
            }

            "clear_image_folder" -> {
                Logger.d("clear_image_folder is clicked.")
                clearImageFolder()
            }
        }

        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // Throws ClassCastException if the hosting activity is not a DevelopMenu.
        mActivity = context as DevelopMenu
    }

    private fun loadPreference() {
        Logger.d("START!")

        // Each !! makes a key missing from the XML fail at screen creation rather than later.
        mLfdImageFileFormatPref = findPreference("pref_lfd_file_format")!!
        mLfdImageFileFormatPref.onPreferenceChangeListener = this

        mLfdFromImageFilePref = findPreference("pref_lfd_from_image_file")!!
        mLfdFromImageFilePref.onPreferenceClickListener = this

        mLfdFromFolderPref = findPreference("pref_lfd_from_folder")!!
        mLfdFromFolderPref.onPreferenceClickListener = this

        mLfdScorePref = findPreference("pref_lfdscore")!!
        mLfdScorePref.onPreferenceChangeListener = this

        mSaveCaptureImagePref = findPreference("save_capture_image")!!
        mSaveCaptureImagePref.onPreferenceChangeListener =this

        mClearImageFolderPref = findPreference("clear_image_folder")!!
        mClearImageFolderPref.onPreferenceClickListener =this
    }

    /**
     * Needs loadPreference to have run; a score of 87 shows as "score : 87".
     */
    public fun updateLfdScore(score: Int) {
        mLfdScorePref.summary = "score : " + score
    }

    /**
     * Deletes each top-level entry of the public Pictures directory, then lists the directory
     * again to choose which toast to show. A folder whose only entry is .thumbnails counts as
     * empty, both before and after the delete.
     */
    private fun clearImageFolder() {
        Logger.start()
        val rootPath =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath
        val file = File(rootPath)
        if (file.exists()) {
            val filelist = file.listFiles()
            Logger.d("file count : " + filelist?.size)
            // listFiles() returns null when the folder cannot be read
            if (filelist.isNullOrEmpty()) {
                Toast.makeText(mContext, "File is not exist.", Toast.LENGTH_LONG).show()
            } else {
                // A lone .thumbnails entry means there is nothing to clear.
                if (filelist.size == 1 && filelist[0].name.equals(".thumbnails")) {
                    Toast.makeText(mContext, "File is not exist.", Toast.LENGTH_LONG).show()
                } else {
                    var i = 0
                    while (i < filelist.size) {
                        Logger.d("filelist[" + i + "] : " + filelist[i].name)
                        // The delete result is ignored; success is judged later by relisting.
                        // File.delete removes only files and empty directories, so a non-empty
                        // subfolder stays.
                        filelist[i].delete()
                        i++
                    }

                    val resultfile = File(rootPath)
                    val resultfilelist = resultfile.listFiles()
                    Logger.d("resultfilelist count : " + resultfilelist.size)
                    if (resultfilelist.isEmpty()) {
                        Toast.makeText(mContext, "Clear Image Folder is complete.", Toast.LENGTH_LONG)
                            .show()
                    } else {
                        // For example, a non-empty .thumbnails directory survives the delete; if
                        // it is the only entry left, the clear is still reported as complete.
                        if (resultfilelist.size == 1 && resultfilelist[0].name.equals(
                                ".thumbnails"
                            )
                        ) {
                            Toast.makeText(mContext, "Clear Image Folder is complete.", Toast.LENGTH_LONG)
                                .show()
                        } else {
                            Toast.makeText(mContext, "Clear Image Folder is not complete.", Toast.LENGTH_LONG)
                                .show()
                        }
                    }
                }
            }
        } else {
            Toast.makeText(mContext, "File is not exist.", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment DevelopMenuFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            DevelopMenuFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
