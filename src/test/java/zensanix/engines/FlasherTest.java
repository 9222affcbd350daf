/*
 * The flasher's jobs as the program joins them: start, loading flash data, ports, silent mode,
 * flash, a failed flash, override and the commander that runs the flash script, with the board and
 * esptool stand-ins from stubs/.
 */
package zensanix.engines;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zensanix.engines.GuiTestSupport.*;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import belteria.BelteRiaEngine;
import jssc.SerialPortList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zensanix.commander.Commander;

class FlasherTest {

    /**
     * Holds the board processes that startDevice starts, so that stop can end them after all
     * tests.
     */
    static final List<Process> processes = new ArrayList<>();
    /**
     * The folder under the home directory where the program is expected to keep system, log and
     * bin.
     */
    static final Path appdir = home.resolve("ExampleVendor").resolve("Dimluxflasher");
    static final byte[] boot = "BOOTLOADER".getBytes();
    static final byte[] app = "APPLICATION-IMAGE".getBytes();
    /**
     * All tests share one program and one board, started once in start.
     */
    static MainEngine engine;
    static String port;

    @BeforeAll
    static void start() throws Exception {
        port = startDevice(processes);
        engine = startProgram();
    }

    /**
     * Loads a package whose app stands at _appaddress and selects the port, once the port change
     * has run on the event thread.
     */
    static void loadAndSelect(List<String> _ports, String _port, String _appaddress) throws Exception {
        // Each call writes a fresh package into its own temporary folder under home.
        Path upd = makeFlashdata(Files.createTempDirectory(home, "f").resolve("demo.upd"), files(_appaddress), "encrypt");
        assertTrue(engine.flashdataSelected(upd));
        MainWindow.get_instance().refreshCommPortsInCompbox(_ports);
        MainWindow.get_instance().setPreferedComport(_port);
        // The port change reaches the engine asynchronously, so the test polls until it shows
        // there and then flushes the event queue.
        waitFor(() -> _port.equals(engine.get_selectedCOMMport()), 5000);
        SwingUtilities.invokeAndWait(() -> { });
    }

    @AfterAll
    static void stop() {
        processes.forEach(Process::destroy);
    }

    /**
     * The LinkedHashMap keeps app.bin before bootloader.bin in the config, yet the package test
     * expects bootloader.bin as the first data entry, so that order comes from the engine.
     */
    static Map<String, Object[]> files(String _appaddress) {
        Map<String, Object[]> files = new LinkedHashMap<>();
        files.put("app.bin", new Object[]{_appaddress, app});
        files.put("bootloader.bin", new Object[]{"0x1000", boot});
        return files;
    }

    @Test
    void startMakesFoldersLogAndRunnableEsptool() throws Exception {
        assertTrue(Files.isDirectory(appdir.resolve("system")));
        assertTrue(Files.exists(appdir.resolve("log").resolve("flasher.log")));
        Path esptool = engine.get_pathOfESPtool();
        assertEquals(appdir.resolve("bin").resolve("esptool"), esptool);
        // An exit code of 0 from --help shows that the esptool the program placed in bin can be
        // run.
        assertEquals(0, new ProcessBuilder(esptool.toString(), "--help").start().waitFor());
    }

    @Test
    void packageAndDirectoryLoadAndBadDataIsRefused() throws Exception {
        Path upd = makeFlashdata(Files.createTempDirectory(home, "p").resolve("demo.upd"), files("0x10000,0x20000"), "encrypt");
        assertTrue(engine.flashdataSelected(upd));
        assertEquals("dev", engine.get_devicename());
        assertEquals("demo", engine.get_name());
        assertEquals(List.of("m1"), engine.get_modelsList());
        assertEquals("hard_reset", engine.get_after());
        // The baud rate is not part of the config that makeFlashdata writes, so 460800 comes from
        // the engine itself.
        assertEquals("460800", engine.get_flash_baudrate());
        assertEquals("bootloader.bin", engine.get_data().get(0).get_data_name());
        assertEquals("0x10000,0x20000", engine.get_data().get(1).get_data_offset());

        Path dir = makeFlashdata(Files.createTempDirectory(home, "d").resolve("data"), files("0x10000"), "plain");
        assertTrue(engine.flashdataSelected(dir));
        assertEquals("plain", engine.get_flash_kind());
        assertEquals(2, engine.get_data().size());

        // New content in app.bin no longer matches the md5 in the config, so loading must fail,
        // clear the data and report the checksum.
        Files.write(dir.resolve("app.bin"), "CHANGED".getBytes());
        dialogMessages.clear();
        assertFalse(engine.flashdataSelected(dir));
        assertTrue(engine.get_data().isEmpty());
        waitFor(() -> dialogMessages.stream().anyMatch(m -> m.contains("Checksum of app.bin")), 5000);

        // The zip bytes stay the same and only the extension changes, so the .zip file is refused
        // on its name alone.
        Path zip = Files.copy(upd, upd.resolveSibling("demo.zip"));
        assertFalse(engine.flashdataSelected(zip));
        // A config with another format value is refused, even though the data files still match.
        Files.writeString(dir.resolve("flashconfig.json"), "{\"format\":\"other\",\"version\":\"1\"}");
        assertFalse(engine.flashdataSelected(dir));
    }

    @Test
    void portOfTheDeviceIsListed() {
        assertTrue(Arrays.asList(SerialPortList.getPortNames()).contains(port));
    }

    @Test
    void silentModeCheckBoxIsInSightAndSwitchesTheMonitor() throws Exception {
        MainWindow w = MainWindow.get_instance();
        JCheckBox box = (JCheckBox) find(w, c -> c instanceof JCheckBox && "Disable automatic messages".equals(((JCheckBox) c).getText()));
        // The visible part matching the full size means the box is not clipped by its container.
        assertEquals(box.getSize(), box.getVisibleRect().getSize(), "check box out of sight");
        SwingUtilities.invokeAndWait(box::doClick);
        waitFor(() -> showsLabel(w, "Silent"), 5000);
        SwingUtilities.invokeAndWait(box::doClick);
        waitFor(() -> showsLabel(w, "Listening"), 5000);
    }

    @Test
    void flashWritesEachFileAtItsOffsetsAndOverrideReachesTheCommand() throws Exception {
        loadAndSelect(Arrays.asList(SerialPortList.getPortNames()), port, "0x10000,0x20000");
        engine.flash();
        waitFor(() -> showsLabel(MainWindow.get_instance(), "Ready flashing"), 20000);
        // The board process writes the flash image to this file; each file must appear at its
        // address, and the app at both offsets of "0x10000,0x20000".
        byte[] flash = Files.readAllBytes(image);
        assertArrayEquals(boot, Arrays.copyOfRange(flash, 0x1000, 0x1000 + boot.length));
        assertArrayEquals(app, Arrays.copyOfRange(flash, 0x10000, 0x10000 + app.length));
        assertArrayEquals(app, Arrays.copyOfRange(flash, 0x20000, 0x20000 + app.length));
        // The file beside the image records whether the last write was encrypted; the package's
        // kind "encrypt" should give "1".
        assertEquals("1", Files.readString(Path.of(image + ".encrypt")).trim());

        // The override values must replace the package's values in the next flash command, which
        // the console text is checked for below.
        engine.updateVarsDueOverride("plain, not encypted", "esp32", "2MB", "qio", "80m", "no_reset", "no_reset", "921600");
        engine.setStatus(zensanix.status.Status.init);
        engine.flash();
        waitFor(() -> showsLabel(MainWindow.get_instance(), "Ready flashing"), 20000);
        assertEquals("0", Files.readString(Path.of(image + ".encrypt")).trim());
        String console = shownText(MainWindow.get_instance());
        // The arguments map onto the command line as baud 921600, before and after no_reset, and
        // mode qio, frequency 80m and size 2MB in that order.
        assertTrue(console.contains("--baud 921600 --before no_reset --after no_reset write_flash -fm qio -ff 80m -fs 2MB"), console);
    }

    @Test
    void flashOnAMissingPortFails() throws Exception {
        // The port is offered and selected but has no device behind it, so the flash must end in
        // the failure label.
        loadAndSelect(List.of("/dev/ttyUSB97"), "/dev/ttyUSB97", "0x10000,0x20000");
        new FlashEngine(engine).flash();
        waitFor(() -> showsLabel(MainWindow.get_instance(), "Flashing failed.. please try again"), 20000);
    }

    @Test
    void overrideWindowOffersTheQuadOutputFlashMode() throws Exception {
        loadAndSelect(List.of(port), port, "0x10000,0x20000");
        engine.openFlashParametersOverrideWindow();
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(o -> o instanceof FlashParametersOverrideWindow && o.isShowing()), 5000);
        // The override window and its combo box are private fields, reached by reflection; Apply
        // is found by its button text.
        FlashParametersOverrideWindow w = (FlashParametersOverrideWindow) field(engine, "overridewindow");
        JComboBox<?> modes = (JComboBox<?>) field(w, "flash_mode_CB");
        AbstractButton apply = (AbstractButton) named(w, "Apply");
        SwingUtilities.invokeAndWait(() -> {
            modes.setSelectedItem("qout");
            apply.doClick();
        });
        assertEquals("qout", engine.get_flash_mode());
        // The window is hidden so that it stays out of later window searches.
        SwingUtilities.invokeAndWait(() -> w.setVisible(false));
    }

    @Test
    void failedFlashStopsTheTimerAndReopensThePort() throws Exception {
        // An app address of 0x500000 lies past the 4MB (0x400000) flash size that the package
        // declares, so this flash is expected to fail.
        loadAndSelect(List.of(port), port, "0x500000");
        engine.setStatus(zensanix.status.Status.init);
        engine.flash();
        SwingUtilities.invokeAndWait(() -> { });
        waitFor(() -> showsLabel(MainWindow.get_instance(), "Flashing failed.. please try again"), 20000);
        BelteRiaEngine console = (BelteRiaEngine) field(engine, "serialconsoleengine");
        waitFor(console::get_serialportstatus_isOpen, 5000);
        JLabel timer = (JLabel) field(MainWindow.get_instance(), "timer_LB");
        String shown = timer.getText();
        // The timer label must stay the same over 2.5 seconds, which shows that the timer stopped
        // with the failure.
        Thread.sleep(2500);
        assertEquals(shown, timer.getText());
    }

    @Test
    void commanderRunsCommandLinesAndScriptsThatEndAtOnce() throws Exception {
        Commander commander = (Commander) field(engine, "commander");
        // The three spaces come back as one, so the command line is split into words before it
        // runs, and the output keeps its trailing newline.
        assertEquals("a b\n", commander.sendCommandWithResult("echo a   b"));
        Path script = Files.writeString(Files.createTempDirectory(home, "c").resolve("quick.sh"), "exit 0\n");
        // Five hundred runs of a script that exits at once must all return, with none hanging or
        // throwing.
        for (int i = 0; i < 500; i++) {
            commander.sendCommand(script.toFile());
        }
    }
}
