/*
 * Holds the settings of a flash project: flash parameters (mode, size, frequency, reset behaviour,
 * chip, kind), description fields, model and hardware lists, and the data files with their flash
 * offsets. The state is filled from three JSON files read with Gson: a build directory's
 * flasher-args file, a "flash config" file with an "update" object, and the project's
 * airconfig.json, read when a project directory is chosen. A partitions.csv supplies the offsets
 * of the app file. Most keys go through get_data_outOfMapWithDefault, so a missing or empty key
 * keeps the current value. Progress goes to the main engine's console, and loaders end by calling
 * refresh_guivalues.
 */
package nordetra.engines;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import common.CommonUtilities;
import common.PreferencesEngine;
import common.stringarraybuilder.StringArrayType;

import zensanix.structs.FlashData_struct;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

public class CreatorDataengine {

    /**
     * Main engine that receives every console line and GUI refresh request made by this class.
     */
    private final CreatorMainengine creatorMainengine;

    /**
     * Null until a project directory is chosen or set; interpretJson_flasher_args_from_builddir
     * resolves partitions.csv against it, so it must be set before that call. buildPath is only
     * stored and returned here.
     */
    private Path projectPath;
    private Path buildPath;

    /**
     * These literals are the values until the first load; afterwards a key missing from a loaded
     * file keeps whatever value is held at that moment, not these literals.
     */
    private String flash_mode = "dio";
    private String flash_size = "4MB";
    private String flash_freq = "40m";
    private String after = "no_reset";
    private String before = "default_reset";
    private String flash_chip = "esp32";
    private String flash_kind = "encrypt";

    /**
     * Description fields start empty and are filled by airconfig.json, the "flash config" file or
     * the setters.
     */
    private String projectname = "";
    private String devicename = "";
    private String swversion = "";
    private String build = "";

    /**
     * Filled from the "buildlocation" key of airconfig.json.
     */
    private String buildlocation_out_of_description = "";

    /**
     * The lists are final and are only cleared and refilled, so a list returned by a getter stays
     * the live list and sees later loads.
     */
    private final ArrayList<String> hardwareList;
    private final ArrayList<String> modelList;

    /**
     * Each entry holds a file name, an offset string (which can hold several comma-separated
     * offsets) and a hash string; offsetOfApps holds the offsets of the app rows of the last
     * partitions.csv read.
     */
    private final ArrayList<FlashData_struct> datafileslist;
    private final ArrayList<String> offsetOfApps;

    /**
     * Name from the "file" key of the flasher-args "app" object; partitions.csv offsets are
     * written to the data file with exactly this name. Null until flasher args have been read.
     */
    private String appfilename;

    public CreatorDataengine(CreatorMainengine _creatorMainengine) {
        creatorMainengine = _creatorMainengine;

        hardwareList = new ArrayList<>();
        modelList = new ArrayList<>();
        datafileslist = new ArrayList<>();
        offsetOfApps = new ArrayList<>();
    }

    /**
     * Project settings
     *
     * {flash_settings} flash_mode dio flash_size 4MB flash_freq 40m
     *
     * {boot_app.bin=571904, bootloader.bin=4096, partition-table.bin=32768}
     *
     * Flash settings
     *
     * {extra_esptool_args} after no_reset chip esp32
     *
     * {app} entry_addr 0x400813e8 file device_name_model_1_0_1_build_1.bin encrypted false
     *
     * @param _flasherArgsPath
     */
    public void interpretJson_flasher_args_from_builddir(Path _flasherArgsPath) {
        // Cleared before parsing, so after a failed parse the list is empty rather than holding
        // entries from an earlier load.
        datafileslist.clear();

        try {

            Gson gson = new Gson();

            // try-with-resources closes the reader on every exit, including the exceptions caught
            // below.
            try (Reader reader = Files.newBufferedReader(_flasherArgsPath)) {

                // Convert JSON File to Java Object
                @SuppressWarnings("unchecked")
                Map<String, ?> map = gson.fromJson(reader, Map.class);

                // When "flash_settings" is absent the map is null, and the helper then returns the
                // current value without a warning.
                @SuppressWarnings("unchecked")
                Map<String, String> flash_settings = (Map<String, String>) map.get("flash_settings");
                // Example: {"flash_mode":"qio"} gives "qio"; a missing or empty key keeps the
                // current flash_mode and logs a red warning.
                flash_mode = get_data_outOfMapWithDefault(flash_settings, flash_mode, "flash_mode", "dio", true);
                creatorMainengine.add_txtToConsole_with_return(
                        "flash_mode set by build: " + flash_mode,
                        Color.WHITE);

                flash_size = get_data_outOfMapWithDefault(flash_settings, flash_size, "flash_size", "4MB", true);
                creatorMainengine.add_txtToConsole_with_return(
                        "flash_size set by build: " + flash_size,
                        Color.WHITE);

                flash_freq = get_data_outOfMapWithDefault(flash_settings, flash_freq, "flash_freq", "40m", true);
                creatorMainengine.add_txtToConsole_with_return(
                        "flash_freq set by build: " + flash_freq,
                        Color.WHITE);

                // parameters
                @SuppressWarnings("unchecked")
                Map<String, String> extra_esptool_args = (Map<String, String>) map.get("extra_esptool_args");

                // Only "after" and "chip" are taken from extra_esptool_args; "before" keeps its
                // current value here.
                after = get_data_outOfMapWithDefault(extra_esptool_args, after, "after", "no_reset", true);
                creatorMainengine.add_txtToConsole_with_return(
                        "after set by build: " + after,
                        Color.WHITE);

                flash_chip = get_data_outOfMapWithDefault(extra_esptool_args, flash_chip, "chip", "esp32", true);
                creatorMainengine.add_txtToConsole_with_return(
                        "chip set by build: " + flash_chip,
                        Color.WHITE);

                @SuppressWarnings("unchecked")
                Map<String, String> app_map = (Map<String, String>) map.get("app");
                // The current value passed is the literal "encrypted", so a missing key returns
                // "encrypted", which does not end with "true" and therefore selects plain.
                String isEncrypted = get_data_outOfMapWithDefault(app_map, "encrypted", "encrypted", "false", true);

                // The test is case-insensitive and checks only the end: "True" selects encrypted,
                // "false" or the fallback above selects plain.
                if (isEncrypted.toLowerCase().endsWith("true")) {
                    creatorMainengine.add_txtToConsole_with_return(
                            "encrypted set by build: " + flash_chip,
                            Color.WHITE);
                    flash_kind = "encrypted";
                } else {
                    creatorMainengine.add_txtToConsole_with_return(
                            "plain, not entrypted set by build: " + flash_chip,
                            Color.WHITE);
                    flash_kind = "plain";
                }

                // The current value passed is "", which is not null, so a missing key yields ""
                // rather than the default "false".
                appfilename = get_data_outOfMapWithDefault(app_map, "", "file", "false", true);

                // ook de data_files
                creatorMainengine.add_txtToConsole_with_return(
                        "\nDatafiles to be used:",
                        Color.WHITE);

                @SuppressWarnings("unchecked")
                Map<String, String> flash_files = (Map<String, String>) map.get("flash_files");

                // Keys of flash_files are offsets and values are file paths relative to the build
                // directory.
                for (Map.Entry<String, String> entry : flash_files.entrySet()) {

                    String filename = entry.getValue();

                    // Only the part up to the first slash is dropped: "bootloader/bootloader.bin"
                    // becomes "bootloader.bin", while "a/b/c.bin" becomes "b/c.bin".
                    if (filename.contains("/")) {
                        filename = filename.substring(filename.indexOf("/") + 1);
                    }
                    String offset = entry.getKey();
                    // Flasher args carry no hash, so the hash field stays empty.
                    datafileslist.add(new FlashData_struct(filename, offset, ""));

                    // Printed without a line break so that the found/not found result finishes the
                    // same console line.
                    creatorMainengine.add_txtToConsole_with_noreturn(
                            filename + " @ " + offset + ", ",
                            Color.WHITE);

                    // The lookup is only reported; the entry was already added whether or not the
                    // source file is found.
                    Path sourcePath = CreatorFilemapper.get_pathOfSourceFile_outOfProject(creatorMainengine, filename);
                    if (sourcePath != null) {
                        creatorMainengine.add_txtToConsole_with_return(
                                "found on location: " + sourcePath.toString(),
                                Color.GREEN);
                    } else {
                        creatorMainengine.add_txtToConsole_with_return(
                                "not found",
                                Color.RED);
                    }
                }

                creatorMainengine.add_txtToConsole_with_return(
                        "",
                        Color.WHITE);

                // Runs after datafileslist is filled, so the app entry exists when the partition
                // offsets are written to it.
                Path partitionfilePath = projectPath.resolve("partitions.csv");
                if (Files.exists(partitionfilePath)) {
                    populateFromPartitionfile_File(partitionfilePath);
                } else {
                    creatorMainengine.add_txtToConsole_with_return(
                            "Can't find partition.cvs in project dir.",
                            Color.RED);
                }

                // Refresh once all values and the data file list have been updated.
                creatorMainengine.refresh_guivalues();
            }

        } catch (JsonIOException | JsonSyntaxException | IOException e) {
            // Any read or parse error ends the whole load with a dialog; values set before the
            // error stay changed.
            CommonUtilities.errorHandler(CreatorMainwindow.get_instance(), "Error opening config file");
            e.printStackTrace();
        }

    }

    @SuppressWarnings({"unchecked", "null"})
    public void interpretJson_flash_config(File _flashconfigFile) {

        // Entries are gathered in a temporary list and copied into datafileslist only after the
        // whole file parsed.
        ArrayList<FlashData_struct> tmp_flashdata = new ArrayList<>();
        datafileslist.clear();
        // Unlike the flasher-args load, this load also empties the model and hardware lists before
        // refilling them.
        modelList.clear();
        hardwareList.clear();

        File configfile = _flashconfigFile.getAbsoluteFile();
        creatorMainengine.add_txtToConsole_with_return(
                "Trying to read the config file: " + configfile.getAbsolutePath(),
                Color.WHITE);

        // On a missing file the method returns with the lists already cleared, after a dialog and
        // a red console line.
        if (!configfile.exists()) {
            errorToUser("Failed to find config file: " + configfile.getAbsolutePath());
            return;
        }
        creatorMainengine.add_txtToConsole_with_return("", Color.WHITE);

        boolean errorAFileNotFound = false;
        try {
            Gson gson = new Gson();
            try (Reader reader = Files.newBufferedReader(configfile.toPath())) {

                // Convert JSON File to Java Object
                Map<String, ?> map = gson.fromJson(reader, Map.class);

                // Every value is read from the "update" object; without it only "Data corrupt" is
                // printed and the cleared lists stay empty.
                Map<String, ?> update_map = (Map<String, ?>) map.get("update");
                if (update_map != null) {
                    // Description keys are read without warnings; a missing key keeps the current
                    // value.
                    projectname = get_data_outOfMapWithDefault(update_map, projectname, "projectname", "", false);
                    creatorMainengine.add_txtToConsole_with_return(
                            "projectname set by 'flash config': " + projectname,
                            Color.WHITE);
                    devicename = get_data_outOfMapWithDefault(update_map, devicename, "devicename", "", false);
                    creatorMainengine.add_txtToConsole_with_return(
                            "devicename set by 'flash config': " + devicename,
                            Color.WHITE);
                    // Gson turns JSON arrays into ArrayList, so the cast fits an array of strings;
                    // an absent array leaves the list empty.
                    ArrayList<String> tmp_modelsList = (ArrayList<String>) update_map.get("model");
                    if (tmp_modelsList != null) {
                        modelList.addAll(tmp_modelsList);
                    }

                    creatorMainengine.add_txtToConsole_with_return(
                            "modelList set by 'flash config': " + modelList,
                            Color.WHITE);

                    swversion = get_data_outOfMapWithDefault(update_map, swversion, "swversion", "", false);
                    creatorMainengine.add_txtToConsole_with_return(
                            "swversion set by 'flash config': " + swversion,
                            Color.WHITE);
                    build = get_data_outOfMapWithDefault(update_map, build, "build", "", false);
                    creatorMainengine.add_txtToConsole_with_return(
                            "build set by 'flash config': " + build,
                            Color.WHITE);
                    ArrayList<String> tmp_hardwareList = (ArrayList<String>) update_map.get("hardware");
                    if (tmp_hardwareList != null) {
                        hardwareList.addAll(tmp_hardwareList);
                    }
                    creatorMainengine.add_txtToConsole_with_return(
                            "hardwareList set by 'flash config': " + hardwareList,
                            Color.WHITE);

                    // The flash keys sit directly in "update" and use the same fallbacks as the
                    // field initialisers.
                    flash_mode = get_data_outOfMapWithDefault(update_map, flash_mode, "flash_mode", "dio", true);
                    creatorMainengine.add_txtToConsole_with_return(
                            "flash_mode set by 'flash config': " + flash_mode,
                            Color.WHITE);
                    flash_freq = get_data_outOfMapWithDefault(update_map, flash_freq, "flash_freq", "40m", true);
                    creatorMainengine.add_txtToConsole_with_return(
                            "flash_freq set by 'flash config': " + flash_freq,
                            Color.WHITE);
                    flash_size = get_data_outOfMapWithDefault(update_map, flash_size, "flash_size", "4MB", true);
                    creatorMainengine.add_txtToConsole_with_return(
                            "flash_size set by 'flash config': " + flash_size,
                            Color.WHITE);
                    flash_kind = get_data_outOfMapWithDefault(update_map, flash_kind, "flash_kind", "encrypt", true);
                    creatorMainengine.add_txtToConsole_with_return(
                            "flash_kind set by 'flash config': " + flash_kind,
                            Color.WHITE);
                    flash_chip = get_data_outOfMapWithDefault(update_map, flash_chip, "flash_chip", "esp32", true);
                    creatorMainengine.add_txtToConsole_with_return(
                            "flash_chip set by 'flash config': " + flash_chip,
                            Color.WHITE);
                    before = get_data_outOfMapWithDefault(update_map, before, "before", "default_reset", true);
                    creatorMainengine.add_txtToConsole_with_return(
                            "before set by 'flash config': " + before,
                            Color.WHITE);
                    after = get_data_outOfMapWithDefault(update_map, after, "after", "no_reset", true);
                    creatorMainengine.add_txtToConsole_with_return(
                            "after set by 'flash config': " + after,
                            Color.WHITE);

                    // Refreshes here so the settings show before the data list is parsed; a second
                    // refresh at the end shows the data files.
                    creatorMainengine.refresh_guivalues();

                    // "flash_data" maps each data name to an object with "address" and "md5"; the
                    // address may list several comma-separated offsets.
                    Map<String, Map> flash_data_map = (Map<String, Map>) update_map.get("flash_data");
                    // Without "flash_data" the load goes on with no data files.
                    if (flash_data_map == null) {
                        flash_data_map = new HashMap<>();
                    }
                    // nu lezen we het mapje met de nodige data
                    for (Map.Entry<String, Map> entry_of_flashdatamap : flash_data_map.entrySet()) {
                        String data_name = entry_of_flashdatamap.getKey();
                        System.out.println("data_name: " + data_name);
                        // nu gaan we de submap met adres en md5 lezen
                        Map<String, String> data_value_map = entry_of_flashdatamap.getValue();
                        String data_offset = data_value_map.get("address");
                        System.out.println("address: " + data_offset);
                        String data_md5 = data_value_map.get("md5");
                        System.out.println("md5: " + data_md5);

                        // Example: address "0x10000,0x110000" gives two entries with the same name
                        // and md5. When the tokenizer yields no token, as for an empty address,
                        // one entry keeps the raw address.
                        StringTokenizer t = new StringTokenizer(data_offset, ",");
                        if (t.hasMoreTokens()) {
                            while (t.hasMoreTokens()) {
                                String data_address_out_of_token = t.nextToken();
                                FlashData_struct m = new FlashData_struct(data_name, data_address_out_of_token, data_md5);
                                tmp_flashdata.add(m);
                            }
                        } else {
                            FlashData_struct m = new FlashData_struct(data_name, data_offset, data_md5);
                            tmp_flashdata.add(m);
                        }

                    }

                    creatorMainengine.add_txtToConsole_with_return("", Color.WHITE);

                } else {
                    System.err.println("Data corrupt");
                }

                reader.close();
            }

        } catch (JsonIOException | JsonSyntaxException | IOException e) {

            // Returning here skips the copy below, so datafileslist stays empty after a parse
            // error.
            e.printStackTrace();
            creatorMainengine.add_txtToConsole_with_return("Flashing could go wrong, data was corrupt", Color.RED);
            return;
        }

        if (errorAFileNotFound) {
            creatorMainengine.add_txtToConsole_with_return("Flashing could go wrong, data was missing", Color.RED);
        }

        // Clears once more and copies the gathered entries.
        datafileslist.clear();
        datafileslist.addAll(tmp_flashdata);

        creatorMainengine.refresh_guivalues();
    }

    /**
     * Reports an error both as a dialog and as a red console line.
     */
    private void errorToUser(String _errortxt) {
        CommonUtilities.errorHandler(CreatorMainwindow.get_instance(), _errortxt);
        creatorMainengine.add_txtToConsole_with_return(_errortxt, Color.RED);
    }

    /**
     * Returns the value of the key, or the original value (or a default) when
     * the key is missing or empty.
     */
    private String get_data_outOfMapWithDefault(Map<String, ?> _map, String _orginalValue, String _key, String _defaultValue, boolean displayWarning) {
        // With a null map or key the current value is returned, or "" when it is null, and no
        // warning is logged.
        if ((_map != null) && (_key != null)) {

            // This substitution only changes the value named in the warning text: when the current
            // value is non-empty it is returned anyway.
            if ((_defaultValue == null) || (_defaultValue.isEmpty())) {
                if ((_orginalValue != null) && (!_orginalValue.isEmpty())) {
                    _defaultValue = _orginalValue;
                } else {
                    _defaultValue = "";
                }
            }

            String keyValue = (String) _map.get(_key);

            // now check if there is data
            if ((keyValue != null) && (!keyValue.isEmpty())) {
                return keyValue;
            } else {
                // A non-null current value wins over the default even when it is "", so the
                // default is returned only when the current value is null.
                if (_orginalValue != null) {
                    if (displayWarning) {
                        creatorMainengine.add_txtToConsole_with_return("Key not found: '" + _key + "', leaving old value: " + _defaultValue, Color.RED);
                    }
                    return _orginalValue;
                } else {
                    if (displayWarning) {
                        creatorMainengine.add_txtToConsole_with_return("Key not found: '" + _key + "', setting to default value: " + _defaultValue, Color.RED);
                    }
                    return _defaultValue;
                }
            }

        } else {
            if (_orginalValue != null) {
                return _orginalValue;
            } else {
                return "";
            }
        }
    }

    /**
     * The chooser starts in the last project directory stored in the preferences and accepts
     * directories only; cancelling leaves projectPath unchanged.
     */
    public void select_projectPath() {
        Path lastprojectPath = PreferencesEngine.getInstance().get_lastprojectPath();
        File lastprojectFile = lastprojectPath.toFile();

        JFileChooser jfc = new JFileChooser(lastprojectFile);
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jfc.setDialogTitle("Select project location");

        // change the button name
        CommonUtilities.changeButtonOfFileChooser(jfc, "Open", "Select project directory");

        int returnValue = jfc.showOpenDialog(CreatorMainwindow.get_instance());
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            File selectedDir = jfc.getSelectedFile();
            Path selectedPath = selectedDir.toPath();
            // set the values
            setProjectPath(selectedPath);
        }
    }

    /**
     * Unlike set_projectPath, this also stores the path in the preferences, loads airconfig.json
     * from the directory when present and refreshes the GUI either way.
     */
    private void setProjectPath(Path _projectPath) {
        projectPath = _projectPath;
        creatorMainengine.add_txtToConsole_with_return("Project location selected: " + projectPath.toString(), Color.WHITE);
        PreferencesEngine.getInstance().set_lastprojectPath(_projectPath);

        Path descriptionfilePath = projectPath.resolve("airconfig.json");
        if (Files.exists(descriptionfilePath)) {
            populate_outFromProjectdescriptionPath(descriptionfilePath);
        } else {
            creatorMainengine.add_txtToConsole_with_return("Can't find project description. Please crreate one", Color.RED);
            CommonUtilities.infoHandler(CreatorMainwindow.get_instance(), "Can't find project description. Please crreate one");
        }

        creatorMainengine.refresh_guivalues();
    }

    public String get_projectname() {
        return projectname;
    }

    public String get_devicename() {
        return devicename;
    }

    public String get_swversion() {
        return swversion;
    }

    public String get_build() {
        return build;
    }

    public ArrayList<String> get_modelList() {
        return modelList;
    }

    public ArrayList<String> get_hardwareList() {
        return hardwareList;
    }

    /**
     * populate the data out of the "airconfig" object found in the
     * airconfig.json file. Data has the following selectkeys
     *
     * {@code projectname}<br>
     * {@code buildlocation}<br>
     * {@code device}<br>
     * {@code swversion}<br>
     * {@code build}<br>
     * {@code model}<br>
     * {@code hardware}<br>
     *
     * @param _configfilePath path to airconfig.json
     * @return true = succesful, false no
     */
    @SuppressWarnings("unchecked")
    private boolean populate_outFromProjectdescriptionPath(Path _configfilePath) {
        // Console text only; the description is read from the "airconfig" object below.
        creatorMainengine.add_txtToConsole_with_return("\nTrying to populaste data from config file, due to selected project", Color.GREEN);

        try {
            Gson gson = new Gson();
            try (Reader reader = Files.newBufferedReader(_configfilePath)) {

                // Convert JSON File to Java Object
                Map<String, ?> map = gson.fromJson(reader, Map.class);

                // All keys are read from the "airconfig" object; without it a dialog is shown,
                // nothing is changed, and the method still returns true.
                Map<String, ?> airconfig_map = (Map<String, ?>) map.get("airconfig");
                if (airconfig_map != null) {

                    projectname = get_data_outOfMapWithDefault(airconfig_map, projectname, "projectname", "", false);
                    creatorMainengine.add_txtToConsole_with_return("projectname: set by projectconfig: " + projectname, Color.WHITE);

                    buildlocation_out_of_description = get_data_outOfMapWithDefault(airconfig_map, buildlocation_out_of_description, "buildlocation", "", false);

                    // The device name comes from the key "device", not "devicename" as in the
                    // flash config file.
                    devicename = get_data_outOfMapWithDefault(airconfig_map, devicename, "device", "", false);
                    creatorMainengine.add_txtToConsole_with_return("device set by projectconfig: " + devicename, Color.WHITE);

                    swversion = get_data_outOfMapWithDefault(airconfig_map, swversion, "swversion", "", false);
                    creatorMainengine.add_txtToConsole_with_return("swversion set by projectconfig: " + swversion, Color.WHITE);

                    build = get_data_outOfMapWithDefault(airconfig_map, build, "build", "", false);
                    creatorMainengine.add_txtToConsole_with_return("build set by projectconfig: " + build, Color.WHITE);

                    // Cleared before reading, so an absent "model" or "hardware" array leaves the
                    // list empty rather than keeping the old entries.
                    modelList.clear();
                    ArrayList<String> tmp_modelsList = (ArrayList<String>) airconfig_map.get("model");
                    if (tmp_modelsList != null) {
                        creatorMainengine.add_txtToConsole_with_return("modelList set by projectconfig: " + tmp_modelsList.toString(), Color.WHITE);
                        modelList.addAll(tmp_modelsList);
                    }

                    hardwareList.clear();
                    ArrayList<String> tmp_hardwareList = (ArrayList<String>) airconfig_map.get("hardware");
                    if (tmp_hardwareList != null) {
                        creatorMainengine.add_txtToConsole_with_return("hardwareList set by projectconfig: " + tmp_hardwareList.toString(), Color.WHITE);
                        hardwareList.addAll(tmp_hardwareList);
                    }
                } else {
                    CommonUtilities.errorHandler(CreatorMainwindow.get_instance(), "The found config file is corrupt");
                }
                reader.close();
            }
            // True whenever the file parsed, including the case where "airconfig" was absent.
            return true;
        } catch (JsonIOException | JsonSyntaxException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads a configuration file line by line and prints the value of
     * CONFIG_PARTITION_TABLE_CUSTOM_FILENAME when a line contains it; offsetOfApps is cleared
     * first.
     */
    private boolean populateFromsdkconfigfile_File(File _sdkconfig_File) {
        offsetOfApps.clear();

        creatorMainengine.add_txtToConsole_with_return("\nTrying to populaste data from partition.cvs, due to selected project", Color.GREEN);

        StringBuilder sb = new StringBuilder();
        try {
            FileInputStream fileInputStream = new FileInputStream(_sdkconfig_File);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");

            try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    String tmp = decodeStringFromSDKconfig("CONFIG_PARTITION_TABLE_CUSTOM_FILENAME", line);
                    if (tmp != null) {
                        System.out.println("path of part: " + tmp);
                    }
                    sb.append(line).append("\n");
                }
            }

            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * Returns null when the key does not occur in the line; otherwise it returns the text after
     * the key and one separator character, with every double quote removed.
     */
    private String decodeStringFromSDKconfig(String key, String line) {

        if (line == null || key == null) {
            return null;
        }

        int indexof_key = line.indexOf(key);
        if (indexof_key != -1) {
            // The cut is counted from the start of the line, so the result is only the value when
            // the line begins with the key: KEY="parts.csv" gives parts.csv.
            int lengthOfKey = key.length() + 1;
            String result = line.substring(lengthOfKey);
            result = result.replaceAll("\"", "");
            return result;
        }
        return null;
    }

    /**
     * Reads the app offsets out of the partition file and sets them on the app
     * datafile.
     *
     * @param _partitionfilePath
     * @return
     */
    private boolean populateFromPartitionfile_File(Path _partitionfilePath) {
        // Cleared first, so the offsets always come from this file alone; on an IO error it stays
        // empty and the method returns false.
        offsetOfApps.clear();

        creatorMainengine.add_txtToConsole_with_return("Trying to populaste data from partition.cvs", Color.GREEN);

        StringBuilder sb = new StringBuilder();
        try {
            FileInputStream fileInputStream = new FileInputStream(_partitionfilePath.toFile());
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");

            try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }

        String cvsdata = sb.toString();
        // Splits the collected text back into rows; empty lines produce no token.
        StringTokenizer tokenizer = new StringTokenizer(cvsdata, "\n");
        while (tokenizer.hasMoreElements()) {
            String addressOfApp = get_offset_of_row(tokenizer.nextToken());
            if (addressOfApp != null) {
                offsetOfApps.add(addressOfApp);
            }
        }

        // Nothing is written to the data files when no flasher args have set appfilename.
        if (appfilename != null) {
            for (FlashData_struct dat : datafileslist) {
                // Every data file whose name exactly matches appfilename gets all app offsets
                // joined by commas, for example "0x10000,0x110000" for two app rows. With no app
                // rows the offset becomes "".
                if (dat.get_data_name().equals(appfilename)) {
                    System.out.println("Found APP");
                    String offset = "";
                    for (int i = 0; i < offsetOfApps.size(); i++) {
                        offset += offsetOfApps.get(i);
                        if (i < offsetOfApps.size() - 1) {
                            offset += ",";
                        }
                    }
                    dat.set_data_address(offset);
                    creatorMainengine.add_txtToConsole_with_return("Setting new offset of the APP ( " + appfilename + " ) " + offset, Color.WHITE);
                }
            }
        }

        return true;
    }

    /**
     * Returns the offset column of a partition row of type app, otherwise null.
     *
     * @param row
     * @return
     */
    private String get_offset_of_row(String row) {
        // Expects comma-separated columns name, type, subtype, offset, size: for "factory, app,
        // factory, 0x10000, 1M" the text after "app," is " factory, 0x10000, 1M", the subtype is
        // skipped at the first comma, and the column up to the next comma (or the row's end),
        // trimmed, gives "0x10000". "app," is looked for after the name column.
        int indexof_app = row.indexOf("app,", row.indexOf(",") + 1);
        if (indexof_app != -1) {
            String remainder_after_app = row.substring(indexof_app + 4);
            int begin_indexof_address_of_app = remainder_after_app.indexOf(",");
            String remainder_after_comma_begin_address = remainder_after_app.substring(begin_indexof_address_of_app + 1);
            int end_indexof_end_of_address = remainder_after_comma_begin_address.indexOf(",");
            if (end_indexof_end_of_address == -1) {
                end_indexof_end_of_address = remainder_after_comma_begin_address.length();
            }
            String address_of_app = remainder_after_comma_begin_address.substring(0, end_indexof_end_of_address).trim();
            return address_of_app;
        }
        return null;
    }

    /**
     * A null selection is ignored; otherwise the file is loaded as a flash config.
     */
    public void flashdataSelected(File selectedData) {
        if (selectedData != null) {
            creatorMainengine.add_txtToConsole_with_return("Trying to populaste data, due to selected 'flash config' ", Color.GREEN);
            interpretJson_flash_config(selectedData);
        }
    }

    /**
     * Replaces the hardware or model list with the given list.
     *
     * @param _type hardware or model
     * @param _list the new content of the list
     */
    public void putStringArrayBuilderData(StringArrayType _type, ArrayList<String> _list) {
        // Any type other than hardware replaces the model list.
        if (_type.equals(StringArrayType.hardware)) {
            hardwareList.clear();
            hardwareList.addAll(_list);
        } else {
            modelList.clear();
            modelList.addAll(_list);
        }
    }

    public Path get_projectPath() {
        return projectPath;
    }

    /**
     * Only stores the path; it neither loads airconfig.json nor updates the preferences, unlike
     * choosing through select_projectPath.
     */
    public void set_projectPath(Path _projectPath) {
        projectPath = _projectPath;
    }

    public Path get_buildPath() {
        return buildPath;
    }

    public void set_buildPath(Path _buildPath) {
        buildPath = _buildPath;
    }

    public String get_flash_mode() {
        return flash_mode;
    }

    public void set_flash_mode(String _flash_mode) {
        flash_mode = _flash_mode;
    }

    public String get_flash_size() {
        return flash_size;
    }

    public void set_flash_size(String _flash_size) {

        flash_size = _flash_size;
    }

    public String get_flash_freq() {
        return flash_freq;
    }

    public void set_flash_freq(String _flash_freq) {
        flash_freq = _flash_freq;
        // Also prints the new frequency to standard output.
        System.out.println("Setting freq: " + flash_freq);
    }

    public String get_after() {
        return after;
    }

    public void set_after(String _after) {
        after = _after;
    }

    public String get_before() {
        return before;
    }

    public void set_before(String _before) {
        before = _before;
    }

    public String get_flash_chip() {
        return flash_chip;
    }

    public void set_flash_chip(String _flash_chip) {

        flash_chip = _flash_chip;
    }

    public String get_flash_kind() {
        return flash_kind;
    }

    public void set_flash_kind(String _flash_kind) {
        flash_kind = _flash_kind;
    }

    /**
     * Returns the live list, so changes made by callers change this engine's data file list.
     */
    public ArrayList<FlashData_struct> get_datafileslist() {
        return datafileslist;
    }

    public void set_datafileslist(ArrayList<FlashData_struct> _datafileslist) {
        // Copies into the existing list, so the argument must be a separate list: the list from
        // get_datafileslist would be emptied by clear before it is copied.
        datafileslist.clear();
        datafileslist.addAll(_datafileslist);
    }

    public void set_projectname(String _projectname) {
        projectname = _projectname;
    }

    public void set_devicename(String _devicename) {
        devicename = _devicename;
    }

    public void set_swversion(String _swversion) {
        swversion = _swversion;
    }

    public void set_build(String _build) {
        build = _build;
    }

    /**
     * Both list setters copy the entries into the final lists, so the caller's list is not kept.
     */
    public void set_modelList(ArrayList<String> _modelList) {
        modelList.clear();
        modelList.addAll(_modelList);
    }

    public void set_hardwareList(ArrayList<String> _hardwareList) {
        hardwareList.clear();
        hardwareList.addAll(_hardwareList);
    }

    /**
     * Stores only the file name without its directory, and appends without checking for an entry
     * with the same name or offset.
     */
    public void addDatafileFromRequester(Path _filePath, String _fileOffset, String _fileHash) {
        String filename = _filePath.getFileName().toString();
        creatorMainengine.add_txtToConsole_with_return("Datafile added by filechooser: ( " + filename + " ) " + _fileOffset, Color.WHITE);
        FlashData_struct s = new FlashData_struct(filename, _fileOffset, _fileHash);
        datafileslist.add(s);
    }

}
