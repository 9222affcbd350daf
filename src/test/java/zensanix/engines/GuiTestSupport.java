/*
 * Test helpers: starts the program as zensanix.start.Start does and the board stand-in from
 * stubs/, answers the program's dialogs (recording their messages, and choosing a waiting file in
 * a file chooser), and builds small flash data packages.
 */
package zensanix.engines;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import common.CommonUtilities;
import zensanix.start.Start;

public class GuiTestSupport {

    /**
     * Files the tests make go under the home directory that the JVM reports.
     */
    public static final Path home = Path.of(System.getProperty("user.home"));
    /**
     * The environment variable must be set; otherwise Path.of receives null and this class fails
     * to initialise, taking every test that uses it with it.
     */
    public static final Path image = Path.of(System.getenv("ESP32_STUB_FLASH"));
    /**
     * The watcher thread adds messages while tests read and clear them, hence a copy-on-write
     * list.
     */
    public static final List<String> dialogMessages = new CopyOnWriteArrayList<>();
    /**
     * The file is handed from the test thread to the watcher and consumed once, hence volatile.
     */
    public static volatile File fileToChoose;

    /**
     * Starts the program and hands back the MainEngine that Start made, once its window shows.
     */
    public static MainEngine startProgram() throws Exception {
        Files.createDirectories(home);
        // Each call starts one more daemon watcher, which does not keep the JVM alive when the
        // tests end.
        Thread watcher = new Thread(GuiTestSupport::answerDialogs);
        watcher.setDaemon(true);
        watcher.start();
        new Start();
        waitFor(() -> MainWindow.get_instance() != null && MainWindow.get_instance().isShowing(), 10000);
        // The engine is read from the window's private field once the window shows.
        return (MainEngine) field(MainWindow.get_instance(), "mainengine");
    }

    private static void answerDialogs() {
        // Every 200 ms it scans all showing dialogs, answers a file chooser when a file is
        // waiting, and otherwise records and closes an option pane; a chooser with no waiting file
        // stays open.
        while (true) {
            CommonUtilities.sleep(200);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JFileChooser chooser = find(w, JFileChooser.class);
                    JOptionPane pane = find(w, JOptionPane.class);
                    if (chooser != null && fileToChoose != null) {
                        File f = fileToChoose;
                        // The file is cleared before the chooser is answered, so a later chooser
                        // is not given the same file.
                        fileToChoose = null;
                        // Selecting, approving and disposing run on the event thread, as Swing
                        // needs.
                        SwingUtilities.invokeLater(() -> {
                            chooser.setSelectedFile(f);
                            chooser.approveSelection();
                        });
                    } else if (pane != null) {
                        dialogMessages.add(String.valueOf(pane.getMessage()));
                        SwingUtilities.invokeLater(w::dispose);
                    }
                }
            }
        }
    }

    /**
     * Starts stubs/esp32_device on a fresh flash image and returns its port.
     */
    public static String startDevice(List<Process> _started) throws Exception {
        Files.createDirectories(image.getParent());
        // The image and its .encrypt and .state files are deleted so the board starts on empty
        // flash; every test class that calls this shares the same image path.
        for (String suffix : new String[]{"", ".encrypt", ".state"}) {
            Files.deleteIfExists(Path.of(image + suffix));
        }
        // The script path is relative, so tests must run from the folder that holds stubs/.
        Process p = new ProcessBuilder("python3", "stubs/esp32_device").redirectErrorStream(true).start();
        _started.add(p);
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertTrue(line != null && line.startsWith("port: "), "device stand-in: " + line);
        // The first output line has the form "port: <name>", and 6 is the length of "port: ".
        return line.substring(6).trim();
    }

    public static void waitFor(BooleanSupplier _condition, long _timeoutMs) {
        long end = System.currentTimeMillis() + _timeoutMs;
        // The condition is checked before any wait, so one that already holds returns at once;
        // otherwise it is polled every 100 ms until the timeout fails the test.
        while (!_condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            CommonUtilities.sleep(100);
        }
    }

    public static Object field(Object _object, String _name) throws Exception {
        // Only fields declared in the object's own runtime class are found; a field from a
        // superclass throws NoSuchFieldException.
        Field f = _object.getClass().getDeclaredField(_name);
        f.setAccessible(true);
        return f.get(_object);
    }

    public static <T> T find(Component _component, Class<T> _type) {
        // Casting null gives null, so no match returns null.
        return _type.cast(find(_component, _type::isInstance));
    }

    /**
     * The first component of the tree, the root included, that matches, or null.
     */
    public static Component find(Component _component, Predicate<Component> _match) {
        // The search is depth first, and the root is tested before its children.
        if (_match.test(_component)) {
            return _component;
        }
        if (_component instanceof Container) {
            for (Component c : ((Container) _component).getComponents()) {
                Component found = find(c, _match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The component with this name, or the button with this text.
     */
    public static Component named(Component _component, String _name) {
        // The first component in search order that matches by name or by button text wins.
        return find(_component, c -> _name.equals(c.getName()) || (c instanceof AbstractButton && _name.equals(((AbstractButton) c).getText())));
    }

    /**
     * True when a label of the window shows the text.
     */
    public static boolean showsLabel(Container _window, String _text) {
        return find(_window, c -> c instanceof JLabel && _text.equals(((JLabel) c).getText())) != null;
    }

    /**
     * All text shown in the window's text components.
     */
    public static String shownText(Container _window) {
        StringBuilder sb = new StringBuilder();
        // Text components are taken whole and not searched further, and the texts are joined with
        // no separator.
        for (Component c : _window.getComponents()) {
            if (c instanceof JTextComponent) {
                sb.append(((JTextComponent) c).getText());
            } else if (c instanceof Container) {
                sb.append(shownText((Container) c));
            }
        }
        return sb.toString();
    }

    public static String md5(byte[] _data) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so the MD5 of any data gives 32 characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(_data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Writes a flash config and the data files into a directory, or into a zip package when the
     * path is a file name ending in .upd. Each entry of _files is name → {address, content}.
     */
    public static Path makeFlashdata(Path _target, Map<String, Object[]> _files, String _kind) throws Exception {
        StringBuilder flashdata = new StringBuilder();
        for (Map.Entry<String, Object[]> e : _files.entrySet()) {
            // The JSON is built by hand with no escaping, so names must not contain quotes;
            // files("0x10000") gives "app.bin":{"address":"0x10000","md5":"…"} followed by the
            // bootloader entry.
            flashdata.append(flashdata.length() == 0 ? "" : ",").append('"').append(e.getKey()).append("\":{\"address\":\"")
                    .append(e.getValue()[0]).append("\",\"md5\":\"").append(md5((byte[]) e.getValue()[1])).append("\"}");
        }
        // Apart from the flash kind and the data files, every value is fixed, and the tests assert
        // on these values, such as "dev", "demo" and "hard_reset".
        String config = "{\"format\":\"espressif\",\"version\":\"1\",\"update\":{\"projectname\":\"demo\",\"devicename\":\"dev\","
                + "\"model\":[\"m1\"],\"swversion\":\"1.0\",\"build\":\"7\",\"hardware\":[\"h1\"],\"flash_mode\":\"dio\","
                + "\"flash_freq\":\"40m\",\"flash_size\":\"4MB\",\"flash_kind\":\"" + _kind + "\",\"flash_chip\":\"esp32\","
                + "\"before\":\"default_reset\",\"after\":\"hard_reset\",\"flash_data\":{" + flashdata + "}}}";
        if (_target.toString().endsWith(".upd")) {
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(_target))) {
                // In a package, flashconfig.json is the first zip entry, and each data file
                // follows under its own name.
                zip.putNextEntry(new ZipEntry("flashconfig.json"));
                zip.write(config.getBytes());
                for (Map.Entry<String, Object[]> e : _files.entrySet()) {
                    zip.putNextEntry(new ZipEntry(e.getKey()));
                    zip.write((byte[]) e.getValue()[1]);
                }
            }
        } else {
            Files.createDirectories(_target);
            Files.writeString(_target.resolve("flashconfig.json"), config);
            for (Map.Entry<String, Object[]> e : _files.entrySet()) {
                try (OutputStream out = Files.newOutputStream(_target.resolve(e.getKey()))) {
                    out.write((byte[]) e.getValue()[1]);
                }
            }
        }
        return _target;
    }
}
