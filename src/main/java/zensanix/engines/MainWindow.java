/*
 * The flasher's main frame. It shows the program name and version, the buttons for selecting
 * flash data, refreshing the COM ports, flashing, overriding the flash parameters and opening the
 * serial console and the creator, the values of the loaded flash data, the status, serial monitor
 * and timer labels, and a console with the tool output. Every action is handed to MainEngine;
 * updates from other threads are placed on the Swing event thread. Closing the frame ends the
 * program through MainEngine.closeProgram.
 */
package zensanix.engines;

import common.ConsolePanel;

import zensanix.start.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Every label change goes through runOnGui, so calls from any thread can use these setters.
 */
public class MainWindow extends JFrame {

    /**
     * Last window constructed; it is the parent for error dialogs, so dialogs raised before it
     * exists get null.
     */
    private static MainWindow instance;
    private final MainEngine mainengine;
    private final ConsolePanel console_PN = new ConsolePanel();
    private final JComboBox<String> commport_CB = new JComboBox<>();
    private final JLabel selecteddata_LB = new JLabel("No flash data selected");
    private final JLabel status_LB = new JLabel(" ");
    private final JLabel serialportmonitor_LB = new JLabel("Listening");
    private final JLabel timer_LB = new JLabel(" ");
    private final JCheckBox disableautomsg_CB = new JCheckBox("Disable automatic messages");
    private final JLabel devicename_LB = new JLabel();
    private final JLabel name_LB = new JLabel();
    private final JLabel models_LB = new JLabel();
    private final JLabel swversion_LB = new JLabel();
    private final JLabel build_LB = new JLabel();
    private final JLabel hardware_LB = new JLabel();
    private final JLabel flashparameters_LB = new JLabel();
    /**
     * Set while the port list is refilled, so the combo box events of the refill are not taken as
     * a port change by the user.
     */
    private boolean refreshingCommPorts = false;

    public MainWindow(MainEngine _mainengine) {
        mainengine = _mainengine;
        // Set first, so get_instance returns this window from here on, while the rest of the
        // constructor is still running.
        instance = this;
        setTitle(mainengine.get_programname() + " v" + mainengine.get_programversion());
        setIconImage(getToolkit().getImage(getClass().getClassLoader().getResource("resources/gfx/icon.png")));
        // Closing goes only through the listener below, so closeProgram decides whether and how
        // the program ends.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(java.awt.event.WindowEvent evt) {
                // Ports are listed once the window first opens, not while it is being built.
                mainengine.refreshCommPorts();
            }

            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                mainengine.closeProgram();
            }
        });

        JLabel title_LB = new JLabel(mainengine.get_programname() + " v" + mainengine.get_programversion() + "   " + Constants.copyright);
        // Style 0 is plain, in 24 point.
        title_LB.setFont(new java.awt.Font("Segoe UI", 0, 24));
        title_LB.setForeground(Color.WHITE);
        JPanel top_PN = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top_PN.setBackground(Color.darkGray);
        top_PN.add(title_LB);

        JButton flashdata_BT = new JButton("Flash data");
        JButton refresh_BT = new JButton("Refresh");
        JButton flash_BT = new JButton("Flash");
        JButton override_BT = new JButton("Override parameters");
        JButton serialconsole_BT = new JButton("Serial console");
        JButton creator_BT = new JButton("Creator");
        flashdata_BT.addActionListener(evt -> flashdata_BTActionPerformed());
        refresh_BT.addActionListener(evt -> mainengine.refreshCommPorts());
        flash_BT.addActionListener(evt -> mainengine.flash());
        override_BT.addActionListener(evt -> mainengine.openFlashParametersOverrideWindow());
        serialconsole_BT.addActionListener(evt -> mainengine.openBelteRiaWindow());
        creator_BT.addActionListener(evt -> mainengine.openCreator());
        // Hands over the checkbox state after every click.
        disableautomsg_CB.addActionListener(evt -> mainengine.set_disableautomsg(disableautomsg_CB.isSelected()));
        // The box also fires for changes made by code, such as the refill in
        // refreshCommPortsInCompbox; the flag keeps those from counting as a user change.
        commport_CB.addActionListener(evt -> {
            if (!refreshingCommPorts) {
                mainengine.commportChanged();
            }
        });
        // Fixes the width at 160 pixels and keeps the box's own height.
        commport_CB.setPreferredSize(new Dimension(160, commport_CB.getPreferredSize().height));

        JPanel buttons_PN = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons_PN.add(flashdata_BT);
        buttons_PN.add(new JLabel("COM port"));
        buttons_PN.add(commport_CB);
        buttons_PN.add(refresh_BT);
        buttons_PN.add(flash_BT);
        buttons_PN.add(override_BT);
        buttons_PN.add(serialconsole_BT);
        buttons_PN.add(creator_BT);

        JPanel values_PN = new JPanel(new GridLayout(0, 2, 8, 2));
        values_PN.setBorder(BorderFactory.createTitledBorder("Flash data"));
        addValueRow(values_PN, "Selected", selecteddata_LB);
        addValueRow(values_PN, "Device", devicename_LB);
        addValueRow(values_PN, "Name", name_LB);
        addValueRow(values_PN, "Models", models_LB);
        addValueRow(values_PN, "SW version", swversion_LB);
        addValueRow(values_PN, "Build", build_LB);
        addValueRow(values_PN, "Hardware", hardware_LB);
        addValueRow(values_PN, "Flash parameters", flashparameters_LB);

        JPanel north_PN = new JPanel(new BorderLayout());
        north_PN.add(top_PN, BorderLayout.NORTH);
        north_PN.add(buttons_PN, BorderLayout.CENTER);
        north_PN.add(values_PN, BorderLayout.SOUTH);

        JPanel bottom_PN = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 4));
        bottom_PN.add(status_LB);
        bottom_PN.add(serialportmonitor_LB);
        bottom_PN.add(disableautomsg_CB);
        bottom_PN.add(timer_LB);

        getContentPane().add(north_PN, BorderLayout.NORTH);
        getContentPane().add(console_PN, BorderLayout.CENTER);
        getContentPane().add(bottom_PN, BorderLayout.SOUTH);
        // Sets a fixed starting size, then centres the window on the screen.
        setSize(new Dimension(1100, 750));
        setLocationRelativeTo(null);
        // Fills the value labels once at start, showing the engine's current values, which are the
        // defaults if no data is loaded yet.
        update_flashVarsGUI();
    }

    private void addValueRow(JPanel _panel, String _label, JLabel _value) {
        _panel.add(new JLabel(_label));
        _panel.add(_value);
    }

    /**
     * The window, as parent of the dialogs; null before it is made.
     */
    public static MainWindow get_instance() {
        return instance;
    }

    /**
     * Offers flash data packages and directories.
     */
    private void flashdata_BTActionPerformed() {
        // Starts browsing in the user's home directory.
        JFileChooser jfc = new JFileChooser(System.getProperty("user.home"));
        // Directories can be chosen too, since a directory of flash data can be loaded as well as
        // a package.
        jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        jfc.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories stay visible for navigating; the extension match is case-sensitive,
                // like the check in DataEngine.
                return f.isDirectory() || f.getName().endsWith(Constants.flashdatafileextension);
            }

            @Override
            public String getDescription() {
                return "Flash data (*" + Constants.flashdatafileextension + ", directory)";
            }
        });
        // Cancelling the dialog leaves the current data untouched.
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            mainengine.flashdataSelected(jfc.getSelectedFile().toPath());
        }
    }

    /**
     * One byte of tool output; a negative value, the end of the stream, adds nothing.
     */
    public void add_txtToConsole(int _data, Color _color) {
        if (_data >= 0) {
            // Each value becomes one char, e.g. 65 shows as "A"; bytes are not decoded together.
            console_PN.add_txt_no_return(String.valueOf((char) _data), _color);
        }
    }

    public void add_txtToConsole_no_return(String _txt, Color _color) {
        console_PN.add_txt_no_return(_txt, _color);
    }

    public void add_txtToConsole_with_return(String _txt, Color _color) {
        console_PN.add_txt_with_return(_txt, _color);
    }

    public String get_selectedCOMMport() {
        // Null while the list is empty.
        return (String) commport_CB.getSelectedItem();
    }

    /**
     * Keeps the selected port when it is still in the list. A different selection afterwards
     * counts as a port change.
     */
    public void refreshCommPortsInCompbox(List<String> _comports) {
        runOnGui(() -> {
            // Read inside the task, so it reflects the box when the task runs, not when the method
            // was called.
            String selected = get_selectedCOMMport();
            refreshingCommPorts = true;
            commport_CB.removeAllItems();
            for (String port : _comports) {
                commport_CB.addItem(port);
            }
            // A port no longer offered is dropped; the first added item, selected by addItem, then
            // stays selected.
            if (selected != null && _comports.contains(selected)) {
                commport_CB.setSelectedItem(selected);
            }
            refreshingCommPorts = false;
            // Example: "COM3" was selected and the new list is ["COM4"], so COM4 is selected and
            // commportChanged runs once; with an empty list the selection is null and nothing is
            // called.
            if (get_selectedCOMMport() != null && !get_selectedCOMMport().equals(selected)) {
                mainengine.commportChanged();
            }
        });
    }

    public void setPreferedComport(String _comport) {
        // Runs with the flag cleared, so a change of selection counts as a port change; a
        // non-editable box ignores a port that is not in the list.
        runOnGui(() -> commport_CB.setSelectedItem(_comport));
    }

    /**
     * Null clears the selection.
     */
    public void setSelectedFiledata(Path _selectedPath) {
        // The full path is shown as its text.
        runOnGui(() -> selecteddata_LB.setText(_selectedPath == null ? "No flash data selected" : _selectedPath.toString()));
    }

    public void setStatusLB(String _txt, Color _color) {
        setLabel(status_LB, _txt, _color);
    }

    public void set_serialportmonitor_LB(String _txt, Color _color) {
        setLabel(serialportmonitor_LB, _txt, _color);
    }

    public void set_timer_LB(long _seconds) {
        // Shown in black with an " s" suffix, e.g. 42 becomes "42 s".
        setLabel(timer_LB, _seconds + " s", Color.BLACK);
    }

    private void setLabel(JLabel _label, String _txt, Color _color) {
        runOnGui(() -> {
            _label.setText(_txt);
            _label.setForeground(_color);
        });
    }

    public void update_flashVarsGUI() {
        // The engine's values are read when the task runs, which for a call from another thread is
        // later than the call itself.
        runOnGui(() -> {
            devicename_LB.setText(mainengine.get_devicename());
            name_LB.setText(mainengine.get_name());
            models_LB.setText(String.join(", ", mainengine.get_modelsList()));
            swversion_LB.setText(mainengine.get_swversion());
            build_LB.setText(mainengine.get_build());
            hardware_LB.setText(String.join(", ", mainengine.get_hardwareList()));
            flashparameters_LB.setText(mainengine.get_flash_kind() + ", " + mainengine.get_flash_chip() + ", "
                    + mainengine.get_flash_size() + ", " + mainengine.get_flash_mode() + ", " + mainengine.get_flash_freq()
                    + ", " + mainengine.get_before() + ", " + mainengine.get_after() + ", " + mainengine.get_flash_baudrate());
        });
    }

    private void runOnGui(Runnable _task) {
        // On the event thread the task runs at once, keeping order with the caller's own steps;
        // otherwise it is queued, and queued tasks run in the order they were posted.
        if (SwingUtilities.isEventDispatchThread()) {
            _task.run();
        } else {
            SwingUtilities.invokeLater(_task);
        }
    }
}
