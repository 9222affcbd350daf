/*
 * Acts as the hub of the flasher: the constructor builds the status engine, an OS-specific
 * commander, the data, flash and serial console engines, then schedules the main window on the
 * Swing event thread. The main window is created only once that scheduled task runs, so every
 * method that forwards to it needs the window to exist first. Flash parameters are read through
 * here from the data engine, console text and labels are pushed to the window, and port handling
 * goes to the serial console engine. refreshCommPorts sets the shared noserialfound flag, and
 * flash() reads it to refuse a flash when no port was found.
 */
package zensanix.engines;

import common.CommonUtilities;

import nordetra.engines.CreatorMainengine;

import zensanix.commander.Commander;
import zensanix.commander.Commander_linux;
import zensanix.commander.Commander_windows;
import zensanix.start.Constants;
import zensanix.start.Start;
import zensanix.status.Status;
import zensanix.status.StatusEngine;
import zensanix.structs.FlashData_struct;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import jssc.SerialPortList;

import belteria.BelteRiaEngine;

public class MainEngine {

    private final Start start;
    private MainWindow mainwindow;
    private final BelteRiaEngine serialconsoleengine;
    private final StatusEngine statusengine;
    private final FlashEngine flashengine;
    private final DataEngine dataengine;

    /**
     * Fixed at construction: Commander_windows when Start reports Windows, otherwise
     * Commander_linux.
     */
    private final Commander commander;
    private CreatorMainengine creatorengine;

    public MainEngine(Start _start) {
        start = _start;
        // Each engine receives this instance before mainwindow exists, so a call from their
        // constructors into a window-forwarding method here would meet a null window.
        statusengine = new StatusEngine(this);
        if (Start.isThisWindows()) {
            commander = new Commander_windows(this);
        } else {
            commander = new Commander_linux(this);
        }
        dataengine = new DataEngine(this);
        flashengine = new FlashEngine(this);
        serialconsoleengine = new BelteRiaEngine(this);
        openMainwindow();
    }

    /**
     * The window is built inside invokeLater, after a 1000 ms sleep on that thread. The null check
     * lets repeated calls reuse the same window. The init status is set only after the window is
     * visible.
     */
    private void openMainwindow() {
        SwingUtilities.invokeLater(() -> {
            CommonUtilities.sleep(1000);
            if (mainwindow == null) {
                mainwindow = new MainWindow(this);
            }
            mainwindow.setVisible(true);
            mainwindow.toFront();
            statusengine.setStatus(Status.init);

        }
        );
    }

    public String get_programname() {
        return Constants.program_flashername;
    }

    public String get_programversion() {
        return Constants.programversion;
    }

    public void closeProgram() {
        dataengine.removeTempFiles();
        flashengine.removeTempBatchfile();
        System.exit(0);
    }

    /**
     * Every call first prints a separator line. A null path clears the selection, shows an error
     * and returns false. Otherwise a regular file or a directory goes to the matching extraction,
     * and its boolean result is returned unchanged.
     */
    public boolean flashdataSelected(Path selectedPath) {
        add_txtToConsole_with_return("\n\n----------------------------------\n\n", Color.lightGray);
        if (selectedPath != null) {
            mainwindow.setSelectedFiledata(selectedPath);
            if (!Files.isDirectory(selectedPath)) {
                add_txtToConsole_with_return("File detected", Color.lightGray);
                return dataengine.extractFlashfilesOutOfFile(selectedPath);
            } else {
                add_txtToConsole_with_return("Directory detected", Color.lightGray);
                return dataengine.extractFlashfilesOutOfDirectory(selectedPath);
            }

        } else {
            mainwindow.setSelectedFiledata(null);
            CommonUtilities.errorHandler(MainWindow.get_instance(), "Error selecting flash data");
            return false;
        }

    }

    /**
     * Starts as false, so flash() is allowed before the first port refresh has run.
     */
    private boolean noserialfound = false;
    private FlashParametersOverrideWindow overridewindow;

    /**
     * An empty port list sets noserialfound and leaves the combo box as it was. An exception
     * returns early and skips the preferred-port lookup. A successful listing clears the flag and
     * then looks up the preferred port.
     */
    public void refreshCommPorts() {
        try {
            List<String> comports;
            comports = Arrays.asList(SerialPortList.getPortNames());
            if (comports == null || comports.isEmpty()) {
                noserialfound = true;
            } else {
                mainwindow.refreshCommPortsInCompbox(comports);
                noserialfound = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        set_preferedSerialPortWindows();

    }

    /**
     * Reads the Windows registry serial map through the commander and selects the COM name that
     * follows the first "Silabser" entry.
     */
    public void set_preferedSerialPortWindows() {
        if (!Start.isThisWindows()) {
            System.err.println("MainEngine::set_preferedSerialPort Linux not implemented");
            return;
        }
        String command = "reg query HKLM\\HARDWARE\\DEVICEMAP\\SERIALCOMM";
        String result = commander.sendCommandWithResult(command);
        try {
            if (result == null || result.isEmpty()) {
                System.err.println("Comm not found");
            } else {
                int startIndex = result.indexOf("Silabser");
                if (startIndex != -1) {
                    String remainder = result.substring(startIndex);
                    // Takes the first "COM" after the Silabser match. For example, "Silabser0
                    // REG_SZ    COM12\r\n" cuts to "COM12\r\n" and then, with end growing from 3
                    // to 5, to "COM12".
                    int comIndex = remainder.indexOf("COM");
                    String comName = remainder.substring(comIndex);
                    // keep "COM" plus all following digits (COM10 and higher too)
                    int end = 3;
                    while (end < comName.length() && Character.isDigit(comName.charAt(end))) {
                        end++;
                    }
                    comName = comName.substring(0, end);
                    mainwindow.setPreferedComport(comName);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void add_txtToConsole_with_return(String txt, Color c) {
        mainwindow.add_txtToConsole_with_return(txt, c);
    }

    public void add_txtToConsole_no_return(String txt, Color c) {
        mainwindow.add_txtToConsole_no_return(txt, c);
    }

    public void add_txtToConsole(int txt, Color c) {
        mainwindow.add_txtToConsole(txt, c);
    }

    /**
     * There are three outcomes. With no port found, an error dialog is shown. With the port held
     * by another program, a red console line is printed. Otherwise the status becomes
     * flashstarted, and after 250 ms the flash engine runs.
     */
    void flash() {
        if (noserialfound) {
            CommonUtilities.errorHandler(MainWindow.get_instance(), "No flashtool found..\nPlease connect the tool the computer");
        } else if (is_serialPortBusy()) {
            add_txtToConsole_with_return("Serial port already busy", Color.RED);
            return;
        } else {
            setStatus(Status.flashstarted);
            CommonUtilities.sleep(250);
            flashengine.flash();
        }
    }

    public Path get_pathOfESPtool() {
        return start.get_pathOfESPtool();
    }

    public String get_selectedCOMMport() {
        return mainwindow.get_selectedCOMMport();
    }

    /**
     * Only Linux checks for the ESP-IDF export script. On Windows this always returns false.
     */
    public boolean checkIfIDFExportScriptExcists() {
        if (!Start.isThisWindows()) {
            Start.logger.fatal("Checking if exportscript.sh is present.");
            File file = new File(Constants.exportscript_esp_idf_linux);
            if (!file.exists()) {
                Start.logger.error(Constants.exportscript_esp_idf_linux + " not found");
                return false;
            }
            Start.logger.error(Constants.exportscript_esp_idf_linux + " found");
            return true;
        }
        return false;
    }

    public Path get_bindir() {
        return start.get_bindir();
    }

    public Path get_dataPath() {
        return dataengine.get_datadir();
    }

    public ArrayList<FlashData_struct> get_data() {
        return dataengine.get_data();
    }

    public String get_flash_baudrate() {
        return dataengine.get_flash_baudrate();
    }

    public String get_flash_kind() {
        return dataengine.get_flash_kind();
    }

    public String get_flash_size() {
        return dataengine.get_flash_size();
    }

    public String get_flash_freq() {
        return dataengine.get_flash_freq();
    }

    public String get_flash_mode() {
        return dataengine.get_flash_mode();
    }

    public String get_before() {
        return dataengine.get_before();
    }

    public String get_after() {
        return dataengine.get_after();
    }

    public String get_flash_chip() {
        return dataengine.get_flash_chip();
    }

    public String get_devicename() {
        return dataengine.get_devicename();
    }

    public String get_name() {
        return dataengine.get_name();
    }

    public ArrayList<String> get_modelsList() {
        return dataengine.get_modelsList();
    }

    public String get_swversion() {
        return dataengine.get_swversion();
    }

    public String get_build() {
        return dataengine.get_build();
    }

    public ArrayList<String> get_hardwareList() {
        return dataengine.get_hardwareList();
    }

    /**
     * Runs on a new thread, so the caller is not blocked. Any old process is killed before the
     * command file is sent.
     */
    void sendCMD(File file) {
        Thread t = new Thread(() -> {
            commander.killOldProces();
            commander.sendCommand(file);
        });
        t.start();
    }

    public void setStatus(Status status) {
        statusengine.setStatus(status);
    }

    public void setStatusLB(String statusTxt, final Color statusColorStatus) {
        mainwindow.setStatusLB(statusTxt, statusColorStatus);
    }

    /**
     * Each received value is echoed to the console in cyan and is also handed to the status
     * engine.
     */
    public void put_receivedConsoleData(int data) {
        add_txtToConsole(data, Color.CYAN);
        statusengine.put_receivedConsoleData(data);
    }

    /**
     * The creator engine is made on first use and reused after that. The main window is hidden,
     * and reopenMainWindow shows it again.
     */
    public void openCreator() {
        if (creatorengine == null) {
            creatorengine = new CreatorMainengine(this);
        }
        creatorengine.openCreator();
        mainwindow.setVisible(false);
    }

    /**
     * The override window is offered only after flash data has loaded. It is created once on the
     * event thread and then brought to the front.
     */
    public void openFlashParametersOverrideWindow() {
        if (!dataengine.get_datafileloaded()) {
            CommonUtilities.infoHandler(MainWindow.get_instance(), "flash data not loaded, so nothing to override");
        } else {
            SwingUtilities.invokeLater(() -> {
                if (overridewindow == null) {
                    overridewindow = new FlashParametersOverrideWindow(this);
                }
                overridewindow.setVisible(true);
                overridewindow.toFront();
            }
            );
        }
    }

    public void updateVarsDueOverride(String _flash_kind, String _flash_chip, String _flash_size, String _flash_mode, String _flash_freq, String _before, String _after, String _flash_baudrate) {
        dataengine.updateVarsDueOverride(_flash_kind, _flash_chip, _flash_size, _flash_mode, _flash_freq, _before, _after, _flash_baudrate);
    }

    public void update_flashVarsGUI() {
        mainwindow.update_flashVarsGUI();
    }

    public void openBelteRiaWindow() {
        serialconsoleengine.openBelteRiaWindow();
    }

    /**
     * Forwards the busy flag as blockserial on the serial console engine.
     */
    public void set_busyWithCommand(boolean b) {
        serialconsoleengine.blockserial(b);
    }

    public void set_disableautomsg(boolean selected) {
        serialconsoleengine.set_disableautomsg(selected);
    }

    public void set_serialportmonitor_LB(String _txt, Color _color) {
        mainwindow.set_serialportmonitor_LB(_txt, _color);
    }

    public void commportChanged() {
        serialconsoleengine.commportChanged();
    }

    public void set_timer_LB(long _secondsCounter) {
        mainwindow.set_timer_LB(_secondsCounter);
    }

    public void reopenMainWindow() {
        if (mainwindow != null) {
            mainwindow.setVisible(true);
        }
    }

    private boolean is_serialPortBusy() {
        return serialconsoleengine.is_serialPortBusy();
    }

    /**
     * Close the current serial connection
     */
    public void closeCommPort() {
        serialconsoleengine.closePort();
    }

    /**
     * A failure to open the port is only printed, and the caller gets no signal.
     */
    public void openCommPort() {
        try {
            serialconsoleengine.openPort();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
