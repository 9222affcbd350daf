/*
 * Loads the flash data for the flasher. A package (a zip with the extension
 * Constants.flashdatafileextension) is unpacked, or a directory is copied, into a temporary data
 * directory; the flash config JSON found there (Constants.flashconfig_filename) is then read,
 * its format and version are checked, and every data file it names must be present with the md5
 * it lists. Only then is the data marked as loaded. The flash parameters read here can be
 * overridden from the override window, and the baud rate, which the package does not carry,
 * starts at the default.
 */
package zensanix.engines;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import common.CommonUtilities;

import zensanix.start.Constants;
import zensanix.status.Status;
import zensanix.structs.FlashData_struct;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class DataEngine {

    /**
     * Receives the status changes, console lines and GUI refresh calls that loading and failing
     * produce.
     */
    private final MainEngine mainengine;
    /**
     * Temporary directory of the current load; null before the first load and after
     * removeTempFiles, and each new load replaces it with a fresh directory.
     */
    private Path datadir;
    /**
     * Becomes true only at the end of interpretFlashdata, after every check has passed;
     * resetValues, and so every failed call and every new load, sets it back to false.
     */
    private boolean datafileloaded = false;
    /**
     * One entry per key of the config's flash_data, sorted after the checks; get_data hands out
     * this list itself, so a later resetValues empties what callers hold.
     */
    private final ArrayList<FlashData_struct> data = new ArrayList<>();
    private final ArrayList<String> modelsList = new ArrayList<>();
    private final ArrayList<String> hardwareList = new ArrayList<>();

    /**
     * Not read from the config: resetValues sets it to the default on every load, and only
     * updateVarsDueOverride changes it.
     */
    private String flash_baudrate;
    private String flash_kind;
    private String flash_size;
    private String flash_freq;
    private String flash_mode;
    private String flash_chip;
    private String before;
    private String after;
    private String devicename;
    private String name;
    private String swversion;
    private String build;

    public DataEngine(MainEngine _mainengine) {
        mainengine = _mainengine;
        // Fills every field with its default so the getters and the window show defaults rather
        // than null before any data is loaded.
        resetValues();
    }

    /**
     * Only a file ending in Constants.flashdatafileextension is unpacked.
     */
    public boolean extractFlashfilesOutOfFile(Path _filePath) {
        // Only the name is checked, and endsWith is case-sensitive, so a name whose extension
        // differs only in case is refused.
        if (!_filePath.getFileName().toString().endsWith(Constants.flashdatafileextension)) {
            return failed("Selected file is not a flash data file (" + Constants.flashdatafileextension + ")");
        }
        try (InputStream in = Files.newInputStream(_filePath)) {
            // prepareDatadir runs inside the try, so a failure to create the temporary directory
            // is reported through failed like an unpacking error.
            CommonUtilities.unzip_bystream(in, prepareDatadir().toFile());
        } catch (IOException e) {
            return failed("Error extracting flash data: " + e.getMessage());
        }
        // Set before the config is read; interpretFlashdata can still fail and report an error
        // afterwards.
        mainengine.setStatus(Status.dataSuccessfulExtracted);
        return interpretFlashdata();
    }

    public boolean extractFlashfilesOutOfDirectory(Path _directoryPath) {
        // The filter passes regular files only, so subdirectories and their contents are not
        // copied, and the config and data files must sit at the top of the chosen directory.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(_directoryPath, Files::isRegularFile)) {
            // Called only after the source directory has opened; if opening fails, the earlier
            // data directory is not deleted, but failed still resets the values, so nothing counts
            // as loaded.
            Path dir = prepareDatadir();
            for (Path file : files) {
                Files.copy(file, dir.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            return failed("Error copying flash data: " + e.getMessage());
        }
        mainengine.setStatus(Status.dataSuccesfulCopied);
        return interpretFlashdata();
    }

    /**
     * Any earlier data directory is removed first, so no file of an earlier load is left.
     */
    private Path prepareDatadir() throws IOException {
        // The old directory is deleted before the values are reset and a new, uniquely named
        // temporary directory is created, so files from two loads never mix.
        removeTempFiles();
        resetValues();
        datadir = Files.createTempDirectory("flashdata");
        return datadir;
    }

    @SuppressWarnings("unchecked")
    private boolean interpretFlashdata() {
        // The config is looked up directly in the data directory, not in any subdirectory.
        Path configPath = datadir.resolve(Constants.flashconfig_filename);
        if (!Files.exists(configPath)) {
            return failed("Flash config not found:" + CommonUtilities.get_stringOfPathForGui(configPath));
        }
        try (Reader reader = Files.newBufferedReader(configPath)) {
            // Gson returns null for an empty file, which the null check turns into the format
            // error rather than an exception.
            Map<String, ?> map = new Gson().fromJson(reader, Map.class);
            if (map == null || !Constants.flashconfig_format.equals(map.get("format"))
                    || !Constants.flashconfig_version.equals(map.get("version"))) {
                return failed("Flash config has a wrong format or version");
            }
            // An update value that is not a JSON object throws ClassCastException here, which the
            // catch below reports.
            Map<String, ?> update = (Map<String, ?>) map.get("update");
            Map<String, Map<String, String>> flash_data = update == null ? null : (Map<String, Map<String, String>>) update.get("flash_data");
            if (flash_data == null || flash_data.isEmpty()) {
                return failed("Flash config holds no flash data");
            }
            // A missing key replaces the empty default with null; a value that is not a string
            // throws ClassCastException and ends in failed.
            name = (String) update.get("projectname");
            devicename = (String) update.get("devicename");
            swversion = (String) update.get("swversion");
            build = (String) update.get("build");
            if (update.get("model") != null) {
                // Gson yields lists for JSON arrays; the element types are not checked here.
                modelsList.addAll((ArrayList<String>) update.get("model"));
            }
            if (update.get("hardware") != null) {
                hardwareList.addAll((ArrayList<String>) update.get("hardware"));
            }
            // A key that is missing, empty or not a string keeps the default, as valueOrDefault
            // shows.
            flash_mode = valueOrDefault(update, "flash_mode", Constants.default_flash_mode);
            flash_freq = valueOrDefault(update, "flash_freq", Constants.default_flash_freq);
            flash_size = valueOrDefault(update, "flash_size", Constants.default_flash_size);
            flash_kind = valueOrDefault(update, "flash_kind", Constants.default_flash_kind);
            flash_chip = valueOrDefault(update, "flash_chip", Constants.default_flash_chip);
            before = valueOrDefault(update, "before", Constants.default_before);
            after = valueOrDefault(update, "after", Constants.default_after);

            // A single MD5 instance serves every file checked in the loop below.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (Map.Entry<String, Map<String, String>> entry : flash_data.entrySet()) {
                // Each key is a file name resolved against the data directory.
                Path file = datadir.resolve(entry.getKey());
                if (!Files.isRegularFile(file)) {
                    // The first missing file stops the load; the entries already added are cleared
                    // by the resetValues call in failed.
                    return failed("Flash data file missing: " + entry.getKey());
                }
                String md5 = entry.getValue().get("md5");
                // The comparison ignores case, so an md5 written in upper-case hex in the config
                // still matches; an entry without an md5 always fails.
                if (md5 == null || !md5.equalsIgnoreCase(CommonUtilities.getFileChecksum(digest, file))) {
                    return failed("Checksum of " + entry.getKey() + " does not match");
                }
                // The address is kept as text; FlashEngine splits it at commas, so one file can be
                // written at several offsets.
                data.add(new FlashData_struct(entry.getKey(), entry.getValue().get("address"), md5));
                mainengine.add_txtToConsole_with_return(entry.getKey() + " @ " + entry.getValue().get("address"), Color.lightGray);
            }
            // Uses FlashData_struct's own ordering, which sets the order of the offset and file
            // pairs in the esptool command.
            Collections.sort(data);
        } catch (IOException | JsonParseException | ClassCastException | NoSuchAlgorithmException e) {
            return failed("Flash config could not be read: " + e.getMessage());
        }
        datafileloaded = true;
        mainengine.setStatus(Status.dataSuccesfulIntepreted);
        mainengine.update_flashVarsGUI();
        return true;
    }

    private String valueOrDefault(Map<String, ?> _map, String _key, String _default) {
        Object value = _map.get(_key);
        // Example: "flash_mode": "" or a number gives the default, while "flash_mode": "dio" gives
        // "dio".
        return (value instanceof String && !((String) value).isEmpty()) ? (String) value : _default;
    }

    /**
     * Reports the error and leaves no data loaded.
     */
    private boolean failed(String _errortxt) {
        // Values are reset before the window is refreshed, so it shows defaults; the data
        // directory and its files stay until the next load or removeTempFiles.
        resetValues();
        mainengine.add_txtToConsole_with_return(_errortxt, Color.RED);
        mainengine.update_flashVarsGUI();
        CommonUtilities.errorHandler(MainWindow.get_instance(), _errortxt);
        return false;
    }

    private void resetValues() {
        datafileloaded = false;
        data.clear();
        modelsList.clear();
        hardwareList.clear();
        // Resetting here also discards a baud rate chosen in the override window.
        flash_baudrate = Constants.default_flash_baudrate;
        flash_kind = Constants.default_flash_kind;
        flash_size = Constants.default_flash_size;
        flash_freq = Constants.default_flash_freq;
        flash_mode = Constants.default_flash_mode;
        flash_chip = Constants.default_flash_chip;
        before = Constants.default_before;
        after = Constants.default_after;
        devicename = "";
        name = "";
        swversion = "";
        build = "";
    }

    public void removeTempFiles() {
        if (datadir != null) {
            try {
                // A deletion error is only printed; datadir is cleared regardless, so the
                // directory is not tried again.
                CommonUtilities.deleteDirectoryStream(datadir);
            } catch (IOException e) {
                e.printStackTrace();
            }
            datadir = null;
        }
    }

    /**
     * Takes the values unchecked; the caller has to refresh the window, and datafileloaded is left
     * unchanged.
     */
    public void updateVarsDueOverride(String _flash_kind, String _flash_chip, String _flash_size, String _flash_mode, String _flash_freq, String _before, String _after, String _flash_baudrate) {
        flash_kind = _flash_kind;
        flash_chip = _flash_chip;
        flash_size = _flash_size;
        flash_mode = _flash_mode;
        flash_freq = _flash_freq;
        before = _before;
        after = _after;
        flash_baudrate = _flash_baudrate;
    }

    public Path get_datadir() {
        return datadir;
    }

    public ArrayList<FlashData_struct> get_data() {
        return data;
    }

    public boolean get_datafileloaded() {
        return datafileloaded;
    }

    public String get_flash_baudrate() {
        return flash_baudrate;
    }

    public String get_flash_kind() {
        return flash_kind;
    }

    public String get_flash_size() {
        return flash_size;
    }

    public String get_flash_freq() {
        return flash_freq;
    }

    public String get_flash_mode() {
        return flash_mode;
    }

    public String get_flash_chip() {
        return flash_chip;
    }

    public String get_before() {
        return before;
    }

    public String get_after() {
        return after;
    }

    public String get_devicename() {
        return devicename;
    }

    public String get_name() {
        return name;
    }

    public ArrayList<String> get_modelsList() {
        return modelsList;
    }

    public String get_swversion() {
        return swversion;
    }

    public String get_build() {
        return build;
    }

    public ArrayList<String> get_hardwareList() {
        return hardwareList;
    }
}
