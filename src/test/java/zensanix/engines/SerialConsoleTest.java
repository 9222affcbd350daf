/*
 * The serial console job: the console opens the board stand-in's port, shows what the board
 * sends, and the board's encryption boot lines drive the flasher's statuses.
 */
package zensanix.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zensanix.engines.GuiTestSupport.*;

import belteria.BelteRiaEngine;
import belteria.BelteRiaWindow;
import common.PreferencesEngine;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class SerialConsoleTest {

    /**
     * Holds the board process this test starts, so stop can end it.
     */
    static final List<Process> processes = new ArrayList<>();

    @AfterAll
    static void stop() {
        processes.forEach(Process::destroy);
    }

    @Test
    void consoleShowsBootLinesAndEncryptionStatusesAndKeepsBaudrate() throws Exception {
        // This class starts its own board, which resets the shared flash image, and its own
        // program instance.
        String port = startDevice(processes);
        MainEngine engine = startProgram();
        MainWindow.get_instance().setPreferedComport(port);
        waitFor(() -> port.equals(engine.get_selectedCOMMport()), 5000);
        engine.openBelteRiaWindow();
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof BelteRiaWindow && w.isShowing()), 5000);
        Window console = Arrays.stream(Window.getWindows()).filter(w -> w instanceof BelteRiaWindow).findFirst().get();
        // Choosing a baud rate in the console's combo box is expected to be stored at once in the
        // preferences.
        SwingUtilities.invokeAndWait(() -> find(console, JComboBox.class).setSelectedItem("921600"));
        assertEquals("921600", PreferencesEngine.getInstance().get_consoleBaudrate());

        BelteRiaEngine serial = (BelteRiaEngine) field(engine, "serialconsoleengine");
        // With the port preferred, the console should hold it open but not be busy.
        assertFalse(serial.is_serialPortBusy());
        assertTrue(serial.get_serialportstatus_isOpen());

        Path bin = Files.write(Files.createTempDirectory(home, "s").resolve("app.bin"), "APP".getBytes());
        // esptool is run directly and not through the flasher, so the console and the status
        // changes come only from the lines the board sends after an encrypted write.
        Process esptool = new ProcessBuilder(engine.get_pathOfESPtool().toString(), "--chip", "esp32", "--port", port,
                "--baud", "460800", "--before", "default_reset", "--after", "hard_reset", "write_flash", "--encrypt",
                "-fm", "dio", "-ff", "40m", "-fs", "4MB", "0x10000", bin.toString()).start();
        assertEquals(0, esptool.waitFor());
        // Encryption boot lines first drive the statuses; the flasher is expected to end at Idle,
        // with both texts shown.
        waitFor(() -> showsLabel(MainWindow.get_instance(), "Idle"), 20000);
        assertTrue(shownText(console).contains("Flash encryption completed"));
        assertTrue(shownText(MainWindow.get_instance()).contains("Ready with encryption"));
    }
}
