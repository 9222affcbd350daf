/*
 * Writes the creator's output. saveflashconfig writes the flash config JSON
 * (Constants.flashconfig_filename) into the project directory; generate first checks that
 * everything needed is set, looks up every data file in the build directory, stores its md5 in the
 * data file list, writes the flash config and then the package
 * <project dir>/<project name>Constants.flashdatafileextension: a zip holding the flash config and
 * each data file under its plain name at the root, as the flasher's DataEngine unpacks it. Data
 * file entries sharing a name (one file flashed at several offsets) become one "flash_data" key
 * with the offsets joined by commas. Progress goes to the creator console; every refusal or error
 * is shown as a red console line and an error dialog.
 */
package nordetra.engines;

import com.google.gson.GsonBuilder;

import common.CommonUtilities;

import zensanix.start.Constants;
import zensanix.structs.FlashData_struct;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CreatorFlashFileGenerator {

    private final CreatorMainengine creatormainengine;

    public CreatorFlashFileGenerator(CreatorMainengine _creatormainengine) {
        creatormainengine = _creatormainengine;
    }

    /**
     * Takes over the values typed in the window and writes the flash config into the project
     * directory.
     */
    public void saveflashconfig() {
        creatormainengine.updateDataFromGui();
        writeFlashconfig();
    }

    /**
     * Checks project name, project location, build path and data files, hashes every data file,
     * then writes the flash config and the package into the project directory. The first missing
     * item or file stops it before anything is written.
     */
    public void generate() {
        creatormainengine.updateDataFromGui();

        String projectname = (CreatorMainwindow.get_instance() != null) ? creatormainengine.get_projectname_out_of_gui() : creatormainengine.get_projectname();
        Path projectPath = creatormainengine.get_projectPath();
        ArrayList<FlashData_struct> datafiles = creatormainengine.get_datafileslist();
        String missing = (projectname == null || projectname.isBlank()) ? "Project name is empty, please enter one"
                : (projectPath == null) ? "Project location not set, please select one"
                : (creatormainengine.get_buildPath() == null) ? "Build path not set, please select one"
                : (datafiles == null || datafiles.isEmpty()) ? "No data files to pack, please add one" : null;
        if (missing != null) {
            failed(missing);
            return;
        }

        // Distinct data files in list order, keyed by the name they get in the package.
        Map<String, Path> sourcefiles = new LinkedHashMap<>();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (FlashData_struct d : datafiles) {
                String name = d.get_data_name();
                Path source = sourcefiles.get(name);
                if (source == null) {
                    source = CreatorFilemapper.get_pathOfSourceFile_outOfProject(creatormainengine, name);
                    if (source == null) {
                        failed("Data file not found in build directory: " + name);
                        return;
                    }
                    sourcefiles.put(name, source);
                }
                d.set_data_md5(CommonUtilities.getFileChecksum(digest, source));
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            failed("Unable to hash the data files: " + e.getMessage());
            return;
        }

        if (writeFlashconfig()) {
            Path packagePath = projectPath.resolve(projectname.trim() + Constants.flashdatafileextension);
            if (writePackage(packagePath, projectPath.resolve(Constants.flashconfig_filename), sourcefiles)) {
                creatormainengine.add_txtToConsole_with_return("Package written:" + CommonUtilities.get_stringOfPathForGui(packagePath), Color.GREEN);
            }
        }
        // Shows the new md5 values; the engine's refresh needs the window.
        if (CreatorMainwindow.get_instance() != null) {
            creatormainengine.refresh_guivalues();
        }
    }

    /**
     * Writes the zip; a partly written package is deleted again on an error.
     *
     * @return true when the package was written
     */
    private boolean writePackage(Path _packagePath, Path _configPath, Map<String, Path> _sourcefiles) {
        try (OutputStream out = Files.newOutputStream(_packagePath); ZipOutputStream zos = new ZipOutputStream(out)) {
            zos.putNextEntry(new ZipEntry(Constants.flashconfig_filename));
            Files.copy(_configPath, zos);
            zos.closeEntry();
            for (Map.Entry<String, Path> entry : _sourcefiles.entrySet()) {
                zos.putNextEntry(new ZipEntry(entry.getKey()));
                Files.copy(entry.getValue(), zos);
                zos.closeEntry();
            }
        } catch (IOException e) {
            try {
                Files.deleteIfExists(_packagePath);
            } catch (IOException ignored) {
            }
            return failed("Unable to write package" + CommonUtilities.get_stringOfPathForGui(_packagePath) + ": " + e.getMessage());
        }
        return true;
    }

    /**
     * Writes the flash config of the engine's current values into the project directory.
     *
     * @return true when written, false when there is no project location or writing failed
     */
    private boolean writeFlashconfig() {
        Path projectPath = creatormainengine.get_projectPath();
        if (projectPath == null) {
            return failed("Project location not set, please select one");
        }
        Path configPath = projectPath.resolve(Constants.flashconfig_filename);
        String json = build_flashconfigJson();
        try {
            Files.writeString(configPath, json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return failed("Unable to write flash config" + CommonUtilities.get_stringOfPathForGui(configPath) + ": " + e.getMessage());
        }
        creatormainengine.add_txtToConsole_with_return("Flash config written:" + CommonUtilities.get_stringOfPathForGui(configPath), Color.GREEN);
        return true;
    }

    /**
     * Builds the JSON that CreatorDataengine.interpretJson_flash_config and the flasher read:
     * format, version and an "update" object with the description, the lists, the flash
     * parameters and "flash_data" (name to address and md5). Null strings are written as "".
     */
    private String build_flashconfigJson() {
        Map<String, Object> update = new LinkedHashMap<>();
        update.put("projectname", text(creatormainengine.get_projectname()));
        update.put("devicename", text(creatormainengine.get_devicename()));
        update.put("model", list(creatormainengine.get_modelList()));
        update.put("swversion", text(creatormainengine.get_swversion()));
        update.put("build", text(creatormainengine.get_build()));
        update.put("hardware", list(creatormainengine.get_hardwareList()));
        update.put("flash_mode", text(creatormainengine.get_flash_mode()));
        update.put("flash_freq", text(creatormainengine.get_flash_freq()));
        update.put("flash_size", text(creatormainengine.get_flash_size()));
        update.put("flash_kind", text(creatormainengine.get_flash_kind()));
        update.put("flash_chip", text(creatormainengine.get_flash_chip()));
        update.put("before", text(creatormainengine.get_before()));
        update.put("after", text(creatormainengine.get_after()));

        // Entries with the same name are merged: their non-empty addresses are joined by commas in
        // list order, and the first non-empty md5 is kept.
        Map<String, Map<String, String>> flash_data = new LinkedHashMap<>();
        ArrayList<FlashData_struct> datafiles = creatormainengine.get_datafileslist();
        if (datafiles != null) {
            for (FlashData_struct d : datafiles) {
                String address = text(d.get_data_offset()).trim();
                Map<String, String> data = flash_data.computeIfAbsent(text(d.get_data_name()), k -> new LinkedHashMap<>());
                String known = data.getOrDefault("address", "");
                data.put("address", known.isEmpty() ? address : address.isEmpty() ? known : known + "," + address);
                if (data.getOrDefault("md5", "").isEmpty()) {
                    data.put("md5", text(d.get_data_md5()));
                }
            }
        }
        update.put("flash_data", flash_data);

        Map<String, Object> root = new LinkedHashMap<>();
        root.put("format", Constants.flashconfig_format);
        root.put("version", Constants.flashconfig_version);
        root.put("update", update);
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root);
    }

    private static String text(String _value) {
        return (_value == null) ? "" : _value;
    }

    private static List<String> list(List<String> _list) {
        return (_list == null) ? new ArrayList<>() : new ArrayList<>(_list);
    }

    /**
     * Reports the error as a red console line and an error dialog.
     *
     * @return always false, so callers can return it
     */
    private boolean failed(String _errortxt) {
        creatormainengine.add_txtToConsole_with_return(_errortxt, Color.RED);
        CommonUtilities.errorHandler(CreatorMainwindow.get_instance(), _errortxt);
        return false;
    }
}
