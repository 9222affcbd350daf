/*
 * Builds the esptool command for the loaded flash data and hands it to MainEngine as a script:
 * a bash script on Linux, which first sources the ESP-IDF export script when it exists, or a
 * batch file on Windows. Each offset of each data entry becomes one offset and file pair, in the
 * order of the data list. The script lives in a temporary folder until removeTempBatchfile.
 */
package zensanix.engines;

import common.CommonUtilities;

import zensanix.start.Constants;
import zensanix.start.Start;
import zensanix.structs.FlashData_struct;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Owns one temporary script at a time; a new flash deletes the previous script's folder before
 * writing a new one.
 */
public class FlashEngine {

    private final MainEngine mainengine;
    private Path batchfilePath;

    public FlashEngine(MainEngine _mainengine) {
        mainengine = _mainengine;
    }

    public void flash() {
        // A failed load clears the data list, so an empty list also stops a flash after a failed
        // load.
        if (mainengine.get_data() == null || mainengine.get_data().isEmpty()) {
            CommonUtilities.errorHandler(MainWindow.get_instance(), "No flash data loaded");
            return;
        }
        StringBuilder command = new StringBuilder();
        // Only the esptool path is quoted, so a path with spaces works; the other values are
        // inserted as they are.
        command.append('"').append(mainengine.get_pathOfESPtool()).append('"')
                .append(" --chip ").append(mainengine.get_flash_chip())
                .append(" --port ").append(mainengine.get_selectedCOMMport())
                .append(" --baud ").append(mainengine.get_flash_baudrate())
                .append(" --before ").append(mainengine.get_before())
                .append(" --after ").append(mainengine.get_after())
                .append(" write_flash");
        // Any flash kind beginning with "encrypt" adds --encrypt; other kinds write plainly.
        if (mainengine.get_flash_kind().startsWith("encrypt")) {
            command.append(" --encrypt");
        }
        command.append(" -fm ").append(mainengine.get_flash_mode())
                .append(" -ff ").append(mainengine.get_flash_freq())
                .append(" -fs ").append(mainengine.get_flash_size());
        for (FlashData_struct entry : mainengine.get_data()) {
            // Example: offset "0x1000, 0x8000" for boot.bin adds 0x1000 "<dataPath>/boot.bin"
            // 0x8000 "<dataPath>/boot.bin", each offset trimmed.
            for (String offset : entry.get_data_offset().split(",")) {
                command.append(' ').append(offset.trim()).append(" \"")
                        .append(mainengine.get_dataPath().resolve(entry.get_data_name())).append('"');
            }
        }

        StringBuilder script = new StringBuilder();
        try {
            removeTempBatchfile();
            Path batchdir = Files.createTempDirectory("flashcommand");
            if (Start.isThisWindows()) {
                batchfilePath = batchdir.resolve("flash.bat");
                // Lines end in CRLF in the batch file.
                script.append("@echo off\r\n").append(command).append("\r\n");
            } else {
                batchfilePath = batchdir.resolve("flash.sh");
                script.append("#!/bin/bash\n");
                // Sourced with ".", so the ESP-IDF environment it sets is in effect in the same
                // shell for the esptool call.
                if (mainengine.checkIfIDFExportScriptExcists()) {
                    script.append(". \"").append(Constants.exportscript_esp_idf_linux).append("\"\n");
                }
                // Merges stderr into stdout so that error output can also reach the console.
                script.append(command).append(" 2>&1\n");
            }
            Files.writeString(batchfilePath, script);
        } catch (IOException e) {
            CommonUtilities.errorHandler(MainWindow.get_instance(), "Unable to write the flash command: " + e.getMessage());
            return;
        }
        // The console shows the esptool command, not the whole script.
        mainengine.add_txtToConsole_with_return(command.toString(), Color.lightGray);
        mainengine.sendCMD(batchfilePath.toFile());
    }

    public void removeTempBatchfile() {
        if (batchfilePath != null) {
            try {
                // Deletes the whole temporary folder, not just the script file.
                CommonUtilities.deleteDirectoryStream(batchfilePath.getParent());
            } catch (IOException e) {
                e.printStackTrace();
            }
            batchfilePath = null;
        }
    }
}
