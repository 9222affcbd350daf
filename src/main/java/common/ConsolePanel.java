/*
 * A panel with a scrolling, coloured, read-only text console. Text may be added from any thread;
 * it is placed on the Swing event thread. Unless scrolling is disabled, the view follows the end.
 * Keys typed into the console are handed to the registered ConsoleKeyListner.
 */
package common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Text changes are queued to the Swing event thread with invokeLater, so they run later but in the
 * order they were requested, whichever thread calls them. copyToClipboard instead reads the pane
 * at once. add_txt_with_return only adds a newline and passes the text on to add_txt_no_return.
 * Key events from the pane go to whichever ConsoleKeyListner was set last, and are dropped while
 * none is set.
 */
public class ConsolePanel extends JPanel {

    private final JTextPane console_TP;
    /**
     * Read when a queued insert runs, not when add_txt_no_return is called, so changing it also
     * affects appends that are queued but not yet run.
     */
    private boolean disableScrolling = false;
    private ConsoleKeyListner consoleKeyListner;

    public ConsolePanel() {
        setLayout(new BorderLayout());
        console_TP = new JTextPane();
        console_TP.setEditable(false);
        console_TP.setBackground(Color.darkGray);
        console_TP.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
        // The listener field is read on every event, so set_consoleKeyListner can swap or clear it
        // later without registering anything again.
        console_TP.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (consoleKeyListner != null) {
                    consoleKeyListner.keyTyped(e);
                }
            }

            @Override
            public void keyPressed(KeyEvent e) {
                if (consoleKeyListner != null) {
                    consoleKeyListner.keyPressed(e);
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                if (consoleKeyListner != null) {
                    consoleKeyListner.keyReleased(e);
                }
            }
        });
        add(new JScrollPane(console_TP), BorderLayout.CENTER);
    }

    public void clear() {
        SwingUtilities.invokeLater(() -> console_TP.setText(""));
    }

    public void copyToClipboard() {
        // Inserts still waiting in the event queue are not in the text yet, so they are not
        // copied.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(console_TP.getText()), null);
    }

    public void add_txt_no_return(String _txt, Color _color) {
        SwingUtilities.invokeLater(() -> {
            SimpleAttributeSet attributes = new SimpleAttributeSet();
            StyleConstants.setForeground(attributes, _color);
            StyledDocument doc = console_TP.getStyledDocument();
            try {
                // The String argument picks String.valueOf(Object), so a null _txt shows as
                // "null"; through add_txt_with_return it becomes "null\n".
                doc.insertString(doc.getLength(), String.valueOf(_txt), attributes);
            } catch (BadLocationException e) {
                e.printStackTrace();
            }
            if (!disableScrolling) {
                // Moving the caret to the end makes the pane scroll to show it; with scrolling
                // disabled the caret stays put and the view does not follow.
                console_TP.setCaretPosition(doc.getLength());
            }
        });
    }

    public void add_txt_with_return(String _txt, Color _color) {
        add_txt_no_return(_txt + "\n", _color);
    }

    /**
     * True stops the automatic scroll to the end of the text.
     */
    public void set_disableScrollingPermision(boolean _disable) {
        disableScrolling = _disable;
    }

    public void set_consoleKeyListner(ConsoleKeyListner _listner) {
        consoleKeyListner = _listner;
    }

}
