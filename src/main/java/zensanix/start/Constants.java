/*
 * Holds program-wide fixed text: program names and version, the flash config format, default
 * esptool flash parameters, the choices offered in drop-downs, and the classpath and file
 * locations used at startup.
 */
package zensanix.start;

import java.io.File;

public class Constants {

    public static final String program_flashername = "Dimlux flasher";
    public static final String program_creatorname = "Flash config creator";

    public static final String programversion = "0.9.18";
    public static final String copyright = "\u00a9 2022 ExampleVendor";

    public static final String flashconfig_format = "espressif";
    public static final String flashconfig_version = "1";
    /**
     * Name of the flash config JSON inside a flash data package, written by the creator and read
     * by the flasher.
     */
    public static final String flashconfig_filename = "flashconfig.json";

    //General values
    public static final String default_flash_baudrate = "460800";
    public static final String default_flash_chip = "esp32";
    public static final String default_flash_mode = "dio";
    public static final String default_flash_freq = "40m";
    public static final String default_flash_size = "4MB";
    public static final String default_flash_kind = "encrypt";
    public static final String default_before = "default_reset";
    public static final String default_after = "no_reset";

    //General values DropDowns
    public static final String[] possible_flash_kind = {"plain, not encypted", "encrypted"};
    public static final String[] possible_flash_chip = {"esp32"};
    public static final String[] possible_flash_baudrates = {"115200", "230400", "460800", "921600", "1500000"};
    public static final String[] possible_before = {"default_reset", "no_reset", "no_reset_no_sync"};
    public static final String[] possible_after = {"hard_reset", "soft_reset", "no_reset", "no_reset_stub"};
    /**
     * The mode, frequency and size lists start with "keep", and the size list also offers
     * "detect", alongside concrete values.
     */
    public static final String[] possible_flash_mode = {"keep", "qio", "qout", "dio", "dout"};
    public static final String[] possible_flash_freq = {"keep", "40m", "26m", "20m", "80m"};
    public static final String[] possible_flash_size = {"keep", "detect", "256KB", "512KB", "1MB", "2MB", "4MB", "2MB-c1", "4MB-c1", "8MB", "16MB" };
    public static final String compatible_with_airconfig_version = "1";

    public static final String default_console_baudrate = "115200";
    /**
     * Includes the leading dot, so it can be compared directly with a file name ending.
     */
    public static final String flashdatafileextension = ".upd";

    //locations
    public static final String archive_locatation_esptool_windows = "resources/bin/windows/esptool.zip";
    public static final String archive_locatation_esptool_linux = "resources/bin/linux/esptool.zip";
    /**
     * Computed once at class load from user.home, so a home of /home/u yields
     * /home/u/esp/esp-idf/export.sh.
     */
    public static final String exportscript_esp_idf_linux = System.getProperty("user.home") + File.separator + "esp" + File.separator + "esp-idf" + File.separator + "export.sh";

}
