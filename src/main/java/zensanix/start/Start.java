/*
 * Serves as the program entry point: the constructor detects the OS, creates the per-user
 * directory tree, configures log4j file and console output, installs the FlatLaf look and feel,
 * makes sure esptool is present by extracting a bundled zip if needed, and finally starts
 * MainEngine. The static iswindows flag is shared through isThisWindows. binPath is set only
 * during the esptool check, and MainEngine must be created after that check because its ESP tool
 * path depends on binPath.
 */
package zensanix.start;

import com.formdev.flatlaf.FlatLightLaf;

import common.CommonUtilities;

import zensanix.engines.MainEngine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.UIManager;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class Start {

    /**
     * Replaced at the end of logging setup with a fresh lookup on the configured root logger.
     */
    public static Logger logger = Logger.getLogger(Start.class);

    private final Path applicationPath;

    private final Path systemPath;

    private final Path logPath;
    private Path binPath;
    /**
     * Stays true until the constructor inspects os.name.
     */
    private static boolean iswindows = true;

    public static void main(String[] args) {
        System.out.println("Starting " + Constants.program_flashername + " v" + Constants.programversion);
        new Start();
    }

    public Start() {
        CommonUtilities.sleep(1000);
        String os = System.getProperty("os.name").toLowerCase();
        System.out.println("os: " + os);
        // Only names starting with "linux" count as non-Windows. For example, "mac os x" is
        // treated as Windows.
        if (os.startsWith("linux")) {
            iswindows = false;
        } else {
            iswindows = true;
        }

        Path userhomePath = Path.of(System.getProperty("user.home"));

        // Directories are created one level at a time, because createDirectory needs its parent to
        // exist. A failure is only printed, and startup continues.
        Path airsuppliesPath = userhomePath.resolve("ExampleVendor");
        if (!Files.exists(airsuppliesPath)) {
            try {
                Files.createDirectory(airsuppliesPath);
                System.out.println("Was the first time, directory is created: " + airsuppliesPath.toString());
            } catch (IOException e) {
                System.err.println("Was the first time, failed to create directory: " + airsuppliesPath.toString());
            }
        }

        applicationPath = airsuppliesPath.resolve(get_programname_withoudSpaces());
        if (!Files.exists(applicationPath)) {
            try {
                Files.createDirectory(applicationPath);
                System.out.println("Was the first time, directory is created: " + applicationPath.toString());
            } catch (IOException e) {
                System.err.println("Was the first time, failed to create directory: " + applicationPath.toString());
            }
        }

        systemPath = applicationPath.resolve("system");
        if (!Files.exists(systemPath)) {
            try {
                Files.createDirectory(systemPath);
                System.out.println("Was the first time, directory is created: " + systemPath.toString());
            } catch (IOException e) {
                System.err.println("Was the first time, failed to create directory: " + systemPath.toString());
            }
        }
        logPath = applicationPath.resolve("log");
        if (!Files.exists(logPath)) {
            try {
                Files.createDirectory(logPath);
                System.out.println("Was the first time, directory is created: " + logPath.toString());
            } catch (IOException e) {
                System.err.println("Was the first time, failed to create directory: " + logPath.toString());
            }
        }

        PatternLayout patternLayoutObj = new PatternLayout();
        String conversionPattern = "[%p] %d %c %M - %m%n";
        patternLayoutObj.setConversionPattern(conversionPattern);

        //Creating the DailyRollingFileAppender object
        DailyRollingFileAppender rollingAppenderObj = new DailyRollingFileAppender();
        Path logfilelPath = logPath.resolve("flasher.log");
        File logfilelFile = logfilelPath.toFile();
        //Size Limit of 10 MiB: a larger log file is deleted
        if (logfilelFile.exists()) {
            // Integer division by 1 MiB, so the file is deleted only at 11 MiB or more. For
            // example, 10.9 MiB gives 10 and the file is kept.
            long size = logfilelFile.length() / (1024 * 1024);
            if (size > 10) {
                logfilelFile.delete();
            }
        }
        rollingAppenderObj.setFile(logfilelFile.getAbsolutePath());

        System.out.println("Log file location is: " + logfilelPath);
        // Rolls the log file daily, and old files get a ".yyyy-MM-dd" suffix.
        rollingAppenderObj.setDatePattern("'.'yyyy-MM-dd");
        rollingAppenderObj.setLayout(patternLayoutObj);

        //calling the activateOptions() method
        rollingAppenderObj.activateOptions();

        Logger rootLoggerObj = Logger.getRootLogger();
        rootLoggerObj.setLevel(Level.INFO);

        //adding the DailyRollingFileAppender to Logger object
        rootLoggerObj.addAppender(rollingAppenderObj);

        // A console appender is added next to the file appender, so each message goes to both.
        rootLoggerObj.addAppender(new ConsoleAppender(new PatternLayout("%r [%t] %p %c %x - %m%n")));

        logger = Logger.getLogger(Start.class);
        logger.fatal("Log location was: " + logfilelPath);

        FlatLightLaf.install();
        try {
            UIManager.setLookAndFeel(new FlatLightLaf());
            UIManager.put("TabbedPane.showTabSeparators", true);
        } catch (Exception ex) {
            System.err.println("Failed to initialize LaF");
        }
        // Must run before MainEngine is created, because it assigns binPath, which
        // get_pathOfESPtool resolves against.
        checkIfBindataExcistOrCreate();
        new MainEngine(this);

    }

    /**
     * If bin exists but the esptool executable does not, bin is removed with its contents and the
     * tool is extracted again. An IOException is just printed before the extraction runs anyway.
     */
    private void checkIfBindataExcistOrCreate() {
        logger.fatal("Checking if ESPTOOL is present.");
        binPath = applicationPath.resolve("bin");
        if (Files.exists(binPath)) {
            logger.fatal("Bin directory found");
            Path esptoolPath = get_pathOfESPtool();
            if (!Files.exists(esptoolPath)) {
                try {
                    logger.fatal("ESPTOOL not found.. but bin was present... removing BIN dir");
                    CommonUtilities.deleteDirectoryStream(binPath);
                    System.out.println("delete: " + binPath.toString());
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                extractESPTOOLfromresource(applicationPath);
            } else {
                logger.fatal("ESPTOOL found @ " + esptoolPath.toString());
            }
        } else {
            logger.fatal("BIN directory not found, so ESPTOOL not on system");
            extractESPTOOLfromresource(applicationPath);

        }

    }

    /**
     * Unzips into the application directory itself, so the later lookup in bin succeeds only if
     * the archive contains a bin folder.
     */
    private void extractESPTOOLfromresource(Path _applicationPath) {
        if (_applicationPath == null) {
            System.err.println("Start::extractESPTOOLfromresource _applicationPath == null");
            return;
        }
        logger.fatal("ESPTOOL not found.. going to extract tool from resource");
        String location_of_esptool;
        if (iswindows) {
            location_of_esptool = Constants.archive_locatation_esptool_windows;
            logger.fatal("Going to install esptool for Windows");
        } else {
            location_of_esptool = Constants.archive_locatation_esptool_linux;
            logger.fatal("Going to install esptool for Linux");
        }

        System.out.println("Trying to extract: " + location_of_esptool);
        // getResourceAsStream returns null when the resource is not on the classpath.
        InputStream sourceResourceFolder = getClass().getClassLoader().getResourceAsStream(location_of_esptool);
        try {
            CommonUtilities.unzip_bystream(sourceResourceFolder, _applicationPath.toFile());
            logger.fatal("ESPTOOL sucessfully extracted to: " + _applicationPath.toString());
        } catch (IOException e) {
            logger.fatal("Error extrating ESPTOOL from resource " + e.toString());
        }

    }

    public Path get_bindir() {
        return binPath;
    }

    /**
     * Strips every space, so "Dimlux flasher" becomes "Dimluxflasher". That result names the
     * application directory.
     */
    public final String get_programname_withoudSpaces() {
        return Constants.program_flashername.replaceAll(" ", "");

    }

    public Path get_pathOfESPtool() {
        if (iswindows) {
            return binPath.resolve("esptool.exe");
        } else {
            return binPath.resolve("esptool");
        }
    }

    public static boolean isThisWindows() {
        return iswindows;
    }

    /**
     * For the "1.x" style the single digit after "1." is used, so "1.8.0_291" gives 8. Otherwise
     * the text before the first dot is used: "17.0.2" gives 17, and "21" gives 21.
     */
    public static int get_JavaVersion() {
        String version = System.getProperty("java.version");
        if (version.startsWith("1.")) {
            version = version.substring(2, 3);
        } else {
            int dot = version.indexOf(".");
            if (dot != -1) {
                version = version.substring(0, dot);
            }
        }
        return Integer.parseInt(version);

    }

}
