/*
 * Receives the keys typed into a ConsolePanel, so a serial console can send them on.
 */
package common;

import java.awt.event.KeyEvent;

public interface ConsoleKeyListner {

    void keyTyped(KeyEvent e);

    void keyPressed(KeyEvent e);

    void keyReleased(KeyEvent e);
}
