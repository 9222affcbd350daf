/*
 * Resolves the build output file for one flash data entry from its file name, looking under the
 * build path held by CreatorMainengine. Each known name has fixed candidate locations that are
 * tried in order, and any other .bin name is looked up directly in the build path. The first
 * existing path is returned. Every failure reports a message and yields null, so callers must
 * check for null.
 */
package nordetra.engines;

import common.CommonUtilities;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Has no state; the lookup is a single static method.
 */
public class CreatorFilemapper {


    /**
     * resolve the correct file, situated outside project path
     */
    public static Path get_pathOfSourceFile_outOfProject(CreatorMainengine mainengine, String sourcename) {
        // Checks run in this order: name present, .bin suffix, build path set, then the
        // name-specific candidates. The suffix test is case-sensitive, so "APP.BIN" is rejected as
        // a wrong format rather than searched for.
        Path buildPath;
        Path tmp_filePath;
        if ((sourcename != null) && (!sourcename.isEmpty())) {
            if (sourcename.endsWith(".bin")) {
                buildPath = mainengine.get_buildPath();
                // A missing build path is reported through an error dialog instead of the console
                // used by the other failures.
                if (buildPath == null) {
                    CommonUtilities.errorHandler(CreatorMainwindow.get_instance(), "Build path not set, please enter one ");
                    return null;
                }
                //bootloader.bin is special
                if (sourcename.equals("bootloader.bin")) {
                    //position 1
                    tmp_filePath = buildPath.resolve("bootloader").resolve("bootloader.bin");
                    // For a build path /b the candidates are /b/bootloader/bootloader.bin first,
                    // then /b/bootloader.bin below.
                    if (Files.exists(tmp_filePath)) {
                        return tmp_filePath;
                    } else {
                        System.out.println("did not found: " + tmp_filePath.toString());
                        //position 2
                        tmp_filePath = buildPath.resolve("bootloader.bin");
                        if (Files.exists(tmp_filePath)) {
                            return tmp_filePath;
                        } else {
                            System.out.println("did not found: " + tmp_filePath.toString());
                            mainengine.add_txtToConsole_with_return("flashdatafile: " + sourcename + " not found", Color.RED);
                            return null;
                        }
                    }
                } else if (sourcename.equals("partition-table.bin")) {
                    //position 1
                    tmp_filePath = buildPath.resolve("partition_table").resolve("partition-table.bin");
                    // The fallback below uses a different file name, so
                    // /b/partition_table/partition-table.bin is tried before /b/partitions.bin.
                    if (Files.exists(tmp_filePath)) {
                        return tmp_filePath;
                    } else {
                        System.out.println("did not found: " + tmp_filePath.toString());
                        //position 2
                        tmp_filePath = buildPath.resolve("partitions.bin");
                        if (Files.exists(tmp_filePath)) {
                            return tmp_filePath;
                        } else {
                            System.out.println("did not found: " + tmp_filePath.toString());
                            mainengine.add_txtToConsole_with_return("flashdatafile: " + sourcename + " not found", Color.RED);
                            return null;
                        }
                    }
                } else if (sourcename.equals("ota_data_initial.bin")) {
                    //position 1
                    tmp_filePath = buildPath.resolve("ota_data_initial.bin");
                    // There is a single candidate, the same location the generic branch would
                    // give.
                    if (Files.exists(tmp_filePath)) {
                        return tmp_filePath;
                    } else {
                        System.out.println("did not found: " + tmp_filePath.toString());
                        mainengine.add_txtToConsole_with_return("flashdatafile: " + sourcename + " not found", Color.RED);
                        return null;
                    }
                } else {
                    // Any other name is resolved against the build path as given, so a name
                    // containing folders reaches into them; for example "app/x.bin" gives
                    // /b/app/x.bin.
                    tmp_filePath = buildPath.resolve(sourcename);
                    if (Files.exists(tmp_filePath)) {
                        return tmp_filePath;
                    } else {
                        System.out.println("did not found: " + tmp_filePath.toString());
                        mainengine.add_txtToConsole_with_return("flashdatafile: " + sourcename + " not found", Color.RED);
                        return null;
                    }
                }
            } else {
                mainengine.add_txtToConsole_with_return("flashdatafile has a wrong format", Color.RED);
                return null;
            }
        } else {
            mainengine.add_txtToConsole_with_return("flashdatafile (.bin) not found. is NULL", Color.RED);
            return null;
        }
    }
}
