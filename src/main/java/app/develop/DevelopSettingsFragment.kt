/*
 * Shows a developer settings screen built from the develop_menu_pref XML resource and keeps two of
 * its values, the image file format index and the auto-save switch, in step with
 * DevelopDataStorage and DevelopDataHandler. onAttach takes the host as both the Context and the
 * DevelopMenu, and click handlers pass file-chooser and folder requests on to that DevelopMenu.
 * The fragment lifecycle runs onAttach before onCreatePreferences, which needs that order because
 * it dereferences hostContext with !!. Inside onCreatePreferences, bindPreferences must run before
 * refreshPreferenceValues so the lateinit fields are set. A clear action deletes the top-level
 * entries of the public Pictures folder and reports the outcome in a toast.
 */
package app.develop

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import app.state.CaptureConfig
import com.norlezo.DevelopMenu
import com.norlezo.R
import com.norlezo.enums.DevelopDataHandler
import com.norlezo.enums.DevelopDataStorage
import com.norlezo.util.Logger
import java.io.File

class DevelopSettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener,Preference.OnPreferenceClickListener {

    private var argument1: String? = null
    private var argument2: String? = null
    private var hostContext: Context? = null
    private var developMenu: DevelopMenu? = null

    private val baseFileBrowserEvent = 5000
    private val firmwareUpdateEvent = baseFileBrowserEvent + 1
    private val lfdFromImageFileEvent = baseFileBrowserEvent + 2

    private var deviceStore: CaptureConfig? = null
    private var lfdSettings: DevelopDataStorage? = null

    private lateinit var lfdImageFileFormatPref: ListPreference
    private lateinit var lfdFromImageFilePref: Preference
    private lateinit var lfdFromFolderPref: Preference
    private lateinit var lfdScorePref: Preference
    private lateinit var saveCaptureImagePref: SwitchPreference
    private lateinit var clearImageFolderPref : Preference

    /**
     * Copies the stored values into the widgets so the screen opens showing saved state; the
     * summary shows the label at the stored index, so index 1 shows entries[1].
     */
    private fun refreshPreferenceValues () {
        Logger.start()

        Logger.d("getLfdImageFileFormat : " + lfdSettings?.lfdImageFileFormat)
        // lfdImageFileFormat must lie in 0 until entries.size.
        lfdImageFileFormatPref.setSummary(lfdImageFileFormatPref.entries[lfdSettings!!.lfdImageFileFormat])
        lfdImageFileFormatPref.setValueIndex(lfdSettings!!.lfdImageFileFormat)

        Logger.d("getSaveCaptureImage : " + lfdSettings?.autoSaveCaptureImage)

        saveCaptureImagePref.isChecked = lfdSettings!!.autoSaveCaptureImage
    }

    /**
     * Each lookup is forced with !!, so a key missing from the XML throws when the screen is
     * built. Format, score and auto-save changes go to onPreferenceChange, and the other three
     * keys go to onPreferenceClick.
     */
    private fun bindPreferences () {
        Logger.d("START!")

        lfdImageFileFormatPref = findPreference("pref_lfd_file_format")!!
        lfdImageFileFormatPref.onPreferenceChangeListener = this

        lfdFromImageFilePref = findPreference("pref_lfd_from_image_file")!!
        lfdFromImageFilePref.onPreferenceClickListener = this

        lfdFromFolderPref = findPreference("pref_lfd_from_folder")!!
        lfdFromFolderPref.onPreferenceClickListener = this

        lfdScorePref = findPreference("pref_lfdscore")!!
        lfdScorePref.onPreferenceChangeListener = this

        saveCaptureImagePref = findPreference("save_capture_image")!!
        saveCaptureImagePref.onPreferenceChangeListener = this

        clearImageFolderPref = findPreference("clear_image_folder")!!
        clearImageFolderPref.onPreferenceClickListener = this
    }

    /**
     * Deletes only entries directly inside the Pictures folder. File.delete fails on a non-empty
     * directory, so such a subfolder survives and leads to the "not complete" toast.
     */
    private fun clearImageFolder(){
        Logger.start()
        val path =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .absolutePath
        val dir =  File (path)

        if(dir.exists()){

            val files = dir.listFiles()

            Logger.d("file count : " + files?.size)

            // listFiles() returns null when the folder cannot be read.
            if(files.isNullOrEmpty()){
                Toast.makeText(hostContext, "File is not exist.", Toast.LENGTH_LONG).show()
            }else if (files.size == 1 && files[0].name == ".thumbnails"){
                Toast.makeText(hostContext, "File is not exist.", Toast.LENGTH_LONG).show()
            }else{
                for(i in files.indices){
                    Logger.d("filelist["+i+"] : " + files[i].name)
                    files[i].delete()
                }

                // Lists the folder again so the toast reflects what is actually left, not what
                // delete() reported.
                val resultFiles = File (path).listFiles()
                Logger.d("resultfilelist count : " + resultFiles.size)
                if(resultFiles.size == 0 || (resultFiles.size == 1 && resultFiles[0].name == ".thumbnails")){
                    Toast.makeText(hostContext, "Clear Image Folder is complete.", Toast.LENGTH_LONG).show()
                }else{
                    Toast.makeText(hostContext, "Clear Image Folder is not complete.", Toast.LENGTH_LONG).show()
                }
            }

        }else{
            Toast.makeText(hostContext, "File is not exist.", Toast.LENGTH_LONG).show()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            argument1 = it.getString("param1")
            argument2 = it.getString("param2")
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.develop_menu_pref, rootKey)

        bindPreferences()

        deviceStore = CaptureConfig.getInstance()
        // Needs hostContext from onAttach, which the fragment lifecycle always runs before this
        // callback.
        lfdSettings = DevelopDataStorage.getInstance(hostContext!!)

        refreshPreferenceValues()
    }

    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {

        Logger.d("START! : " + preference!!.key)


        when(preference.key){
            "pref_lfd_file_format" -> {
                Logger.d("pref_lfd_file_format is changed.")
                // newValue is the chosen entry value as a String, and the same number is then used
                // as an index into entries. For example, picking value "2" stores 2 and shows
                // entries[2], so the entry values must be the numeric positions 0, 1, 2 and so on.
                lfdSettings!!.lfdImageFileFormat = (newValue as String).toInt()
                // Mirrors the value into the DevelopDataHandler singleton, which holds it in
                // memory alongside the storage copy.
                DevelopDataHandler.getInstance().lfdImageFileFormat = lfdSettings!!.lfdImageFileFormat

                lfdImageFileFormatPref.setSummary(lfdImageFileFormatPref.entries[lfdSettings!!.lfdImageFileFormat])

                lfdImageFileFormatPref.setValueIndex(lfdSettings!!.lfdImageFileFormat)
                Logger.d("pref_lfd_file_format data check : " + lfdSettings!!.lfdImageFileFormat)
            }

            "save_capture_image" -> {
                Logger.d("save_capture_image is changed.")
                lfdSettings!!.autoSaveCaptureImage = newValue as Boolean
                DevelopDataHandler.getInstance().autoSaveCaptureImage = lfdSettings!!.autoSaveCaptureImage
                Logger.d("saveCaptureImage data check : " + DevelopDataHandler.getInstance().autoSaveCaptureImage)
            }
        }

        // Returning true accepts the change, so the preference also keeps its new value. Keys with
        // no branch here, such as pref_lfdscore, are accepted without touching storage.
        return true
    }

    override fun onPreferenceClick(preference: Preference?): Boolean {
        Logger.d("START! : " + preference!!.key)

        when(preference.key){
            "pref_lfd_from_image_file" -> {
                Logger.d("pref_lfd_from_image_file is clicked.")
                developMenu?.showFileChooser(preference.key)
            }

            "pref_lfd_from_folder" -> {
                Logger.d("pref_lfd_from_folder is clicked.")
                developMenu?.doLfdFromFolder()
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

        hostContext = context
        // Throws ClassCastException if the host Activity does not implement DevelopMenu.
        developMenu = context as DevelopMenu
    }

    companion object {

        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            DevelopSettingsFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }

    /**
     * Set from outside the fragment. It must only be called after onCreatePreferences has bound
     * lfdScorePref, or the lateinit access throws. For example, a score of 87 shows "score : 87".
     */
    fun updateScoreSummary(score :Int) {
        lfdScorePref.summary = "score : " + score.toString()
    }
}
