/*
 * Holds the static helpers shared by the flasher and the creator: sleeping, deleting and
 * unpacking directory trees, dialogs for errors and information, file checksums, path text for
 * the consoles and the relabelling of a file chooser's approve button.
 */
package common;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class CommonUtilities {

    /**
     * An interrupt only ends the sleep early.
     */
    public static void sleep(int _milliseconds) {
        try {
            Thread.sleep(_milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Deletes the file or the whole directory tree, deepest entries first.
     */
    public static void deleteDirectoryStream(Path _path) throws IOException {
        try (Stream<Path> walk = Files.walk(_path)) {
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    /**
     * Unpacks the zip stream into the directory, creating folders as needed. Extracted files are
     * made executable, because the bundled tools are run from there.
     */
    public static void unzip_bystream(InputStream _zipstream, File _destinationDir) throws IOException {
        if (_zipstream == null) {
            throw new IOException("zip stream not found");
        }
        Path destinationPath = _destinationDir.toPath().toAbsolutePath().normalize();
        try (ZipInputStream zis = new ZipInputStream(_zipstream)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                Path target = destinationPath.resolve(entry.getName()).normalize();
                if (!target.startsWith(destinationPath)) {
                    throw new IOException("zip entry outside destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
                    target.toFile().setExecutable(true);
                }
            }
        }
    }

    public static void errorHandler(Component _parent, String _message) {
        JOptionPane.showMessageDialog(_parent, _message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public static void infoHandler(Component _parent, String _message) {
        JOptionPane.showMessageDialog(_parent, _message, "Info", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Gives the path as console text, with a leading space so callers can append it to a message.
     */
    public static String get_stringOfPathForGui(Path _path) {
        if (_path == null) {
            return " (no path)";
        }
        return " " + _path.toAbsolutePath().toString();
    }

    /**
     * Returns the digest of the file's content as lower-case hex.
     */
    public static String getFileChecksum(MessageDigest _digest, Path _file) throws IOException {
        _digest.reset();
        byte[] hash = _digest.digest(Files.readAllBytes(_file));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static void changeButtonOfFileChooser(JFileChooser _filechooser, String _buttonText, String _tooltip) {
        _filechooser.setApproveButtonText(_buttonText);
        _filechooser.setApproveButtonToolTipText(_tooltip);
    }
}
