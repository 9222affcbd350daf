/*
 * Lists what each platform runner offers: kill, run a script, capture output.
 */
package zensanix.commander;

import java.io.File;

public interface Commander {
    void killOldProces();
    void sendCommand(File file);
    String sendCommandWithResult(String command);
}
