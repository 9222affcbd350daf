/*
 * Keeps the user's settings across starts through java.util.prefs: the serial console baud rate
 * and the last project directory of the creator. One shared instance serves the whole program.
 */
package common;

import zensanix.start.Constants;

import java.nio.file.Path;
import java.util.prefs.Preferences;

public class PreferencesEngine {

    private static PreferencesEngine instance;
    private final Preferences preferences;

    private PreferencesEngine() {
        preferences = Preferences.userNodeForPackage(PreferencesEngine.class);
    }

    public static synchronized PreferencesEngine getInstance() {
        if (instance == null) {
            instance = new PreferencesEngine();
        }
        return instance;
    }

    public String get_consoleBaudrate() {
        return preferences.get("consolebaudrate", Constants.default_console_baudrate);
    }

    public void set_consoleBaudrate(String _baudrate) {
        if (_baudrate != null) {
            preferences.put("consolebaudrate", _baudrate);
        }
    }

    /**
     * Defaults to the user's home directory.
     */
    public Path get_lastprojectPath() {
        return Path.of(preferences.get("lastprojectpath", System.getProperty("user.home")));
    }

    public void set_lastprojectPath(Path _projectPath) {
        if (_projectPath != null) {
            preferences.put("lastprojectpath", _projectPath.toString());
        }
    }
}
