/*
 * Lets the user override the flash parameters of the loaded flash data before the next flash.
 * Each drop-down offers the values of Constants and is preset to the value in use each time the
 * window is shown; Apply hands all of them to MainEngine and refreshes the main window.
 */
package zensanix.engines;

import zensanix.start.Constants;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Closing only hides the frame, so one instance is reused, and values added to its drop-downs stay
 * for later showings; nothing reaches MainEngine until Apply is pressed.
 */
public class FlashParametersOverrideWindow extends JFrame {

    private final MainEngine mainengine;
    /**
     * The array constructor gives each box a DefaultComboBoxModel, which the cast in preset relies
     * on.
     */
    private final JComboBox<String> flash_kind_CB = new JComboBox<>(Constants.possible_flash_kind);
    private final JComboBox<String> flash_chip_CB = new JComboBox<>(Constants.possible_flash_chip);
    private final JComboBox<String> flash_size_CB = new JComboBox<>(Constants.possible_flash_size);
    private final JComboBox<String> flash_mode_CB = new JComboBox<>(Constants.possible_flash_mode);
    private final JComboBox<String> flash_freq_CB = new JComboBox<>(Constants.possible_flash_freq);
    private final JComboBox<String> before_CB = new JComboBox<>(Constants.possible_before);
    private final JComboBox<String> after_CB = new JComboBox<>(Constants.possible_after);
    private final JComboBox<String> flash_baudrate_CB = new JComboBox<>(Constants.possible_flash_baudrates);

    public FlashParametersOverrideWindow(MainEngine _mainengine) {
        mainengine = _mainengine;
        setTitle("Override flash parameters");
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);

        // Zero rows with two columns lets the grid grow by one row per addRow call, a label and
        // its box side by side.
        JPanel values_PN = new JPanel(new GridLayout(0, 2, 6, 6));
        addRow(values_PN, "Flash kind", flash_kind_CB);
        addRow(values_PN, "Chip", flash_chip_CB);
        addRow(values_PN, "Flash size", flash_size_CB);
        addRow(values_PN, "Flash mode", flash_mode_CB);
        addRow(values_PN, "Flash frequency", flash_freq_CB);
        addRow(values_PN, "Before", before_CB);
        addRow(values_PN, "After", after_CB);
        addRow(values_PN, "Baudrate", flash_baudrate_CB);

        JButton apply_BT = new JButton("Apply");
        JButton close_BT = new JButton("Close");
        apply_BT.addActionListener(evt -> apply_BTActionPerformed());
        // Close just hides the window; unapplied choices are overwritten by the presets the next
        // time it is shown.
        close_BT.addActionListener(evt -> setVisible(false));
        JPanel bottom_PN = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom_PN.add(apply_BT);
        bottom_PN.add(close_BT);

        getContentPane().add(values_PN, BorderLayout.CENTER);
        getContentPane().add(bottom_PN, BorderLayout.SOUTH);
        values_PN.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The window is sized to its rows and centred on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    private void addRow(JPanel _panel, String _label, JComboBox<String> _combobox) {
        _panel.add(new JLabel(_label));
        _panel.add(_combobox);
    }

    /**
     * Presets every drop-down to the value in use before the window shows.
     */
    @Override
    public void setVisible(boolean _visible) {
        // Presets run only when the window is shown, so hiding it leaves the selections untouched.
        if (_visible) {
            preset(flash_kind_CB, mainengine.get_flash_kind());
            preset(flash_chip_CB, mainengine.get_flash_chip());
            preset(flash_size_CB, mainengine.get_flash_size());
            preset(flash_mode_CB, mainengine.get_flash_mode());
            preset(flash_freq_CB, mainengine.get_flash_freq());
            preset(before_CB, mainengine.get_before());
            preset(after_CB, mainengine.get_after());
            preset(flash_baudrate_CB, mainengine.get_flash_baudrate());
        }
        // Called after the presets so that the window appears already showing the values in use.
        super.setVisible(_visible);
    }

    /**
     * A loaded value outside the offered list, such as "encrypt", is added so it can stay chosen.
     */
    private void preset(JComboBox<String> _combobox, String _value) {
        // A null value keeps whatever the box had selected before.
        if (_value == null) {
            return;
        }
        // The added item stays in the list for every later showing of this window.
        if (((javax.swing.DefaultComboBoxModel<String>) _combobox.getModel()).getIndexOf(_value) == -1) {
            _combobox.addItem(_value);
        }
        _combobox.setSelectedItem(_value);
    }

    private void apply_BTActionPerformed() {
        // The order must match updateVarsDueOverride's parameters: kind, chip, size, mode,
        // frequency, before, after and baud rate; all eight are sent, even unchanged ones.
        mainengine.updateVarsDueOverride((String) flash_kind_CB.getSelectedItem(), (String) flash_chip_CB.getSelectedItem(),
                (String) flash_size_CB.getSelectedItem(), (String) flash_mode_CB.getSelectedItem(),
                (String) flash_freq_CB.getSelectedItem(), (String) before_CB.getSelectedItem(),
                (String) after_CB.getSelectedItem(), (String) flash_baudrate_CB.getSelectedItem());
        // Refreshes the flash parameter labels of the main window so they show the applied values.
        mainengine.update_flashVarsGUI();
    }
}
