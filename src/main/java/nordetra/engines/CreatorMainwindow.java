/*
 * The creator's main frame. It shows and edits what CreatorMainengine holds: the project and build
 * locations (chosen through buttons, read-only here), the description fields, the model and
 * hardware lists (edited in the string array builder), the esptool flash parameters and the data
 * files with their offsets and md5 values. Typed values reach the engine only through
 * updateDataFromGui, which the generator calls before saving or generating; refresh_guivalues
 * copies the engine's values back into the fields. Every action is handed to the engine. Close and
 * the title-bar close button close the creator console, give the flasher its main window back and
 * hide this frame, which the engine keeps for the next openCreator.
 */
package nordetra.engines;

import common.CommonUtilities;
import common.PreferencesEngine;

import zensanix.start.Constants;
import zensanix.structs.FlashData_struct;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class CreatorMainwindow extends javax.swing.JFrame {

    /**
     * The last window made; null before the first one exists. Used as parent of the dialogs.
     */
    private static CreatorMainwindow instance;

    private final CreatorMainengine creatormainengine;

    private final JTextField projectpath_TF = readonlyField("projectpath_TF");
    private final JTextField buildpath_TF = readonlyField("buildpath_TF");
    private final JTextField projectname_TF = editableField("projectname_TF");
    private final JTextField devicename_TF = editableField("devicename_TF");
    private final JTextField swversion_TF = editableField("swversion_TF");
    private final JTextField build_TF = editableField("build_TF");
    private final JTextField models_TF = readonlyField("models_TF");
    private final JTextField hardware_TF = readonlyField("hardware_TF");

    private final JComboBox<String> flash_kind_CB = combo("flash_kind_CB");
    private final JComboBox<String> flash_chip_CB = combo("flash_chip_CB");
    private final JComboBox<String> flash_size_CB = combo("flash_size_CB");
    private final JComboBox<String> flash_mode_CB = combo("flash_mode_CB");
    private final JComboBox<String> flash_freq_CB = combo("flash_freq_CB");
    private final JComboBox<String> before_CB = combo("before_CB");
    private final JComboBox<String> after_CB = combo("after_CB");

    /**
     * Rows are name, offset and md5 of the engine's data file list, in list order; not editable.
     */
    private final DefaultTableModel datafiles_TM = new DefaultTableModel(new Object[]{"Name", "Offset", "MD5"}, 0) {
        @Override
        public boolean isCellEditable(int _row, int _column) {
            return false;
        }
    };
    private final JTable datafiles_TB = new JTable(datafiles_TM);

    public CreatorMainwindow(CreatorMainengine _creatormainengine) {
        creatormainengine = _creatormainengine;
        instance = this;

        setTitle(Constants.program_creatorname + " v" + Constants.programversion);
        setIconImage(getToolkit().getImage(getClass().getClassLoader().getResource("resources/gfx/icon.png")));
        // The close button is routed to the same code as the Close button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                close_BTActionPerformed();
            }
        });

        JLabel title_LB = new JLabel(Constants.program_creatorname + " v" + Constants.programversion);
        title_LB.setFont(new java.awt.Font("Noto Sans", 0, 24));
        title_LB.setForeground(Color.WHITE);
        JPanel top_PN = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top_PN.setBackground(Color.darkGray);
        top_PN.add(title_LB);

        JButton projectlocation_BT = button("Select project location", evt -> projectlocation_BTActionPerformed());
        JButton builddir_BT = button("Select build directory", evt -> builddir_BTActionPerformed());
        JButton editmodels_BT = button("Edit", evt -> editmodels_BTActionPerformed());
        JButton edithardware_BT = button("Edit", evt -> edithardware_BTActionPerformed());

        JPanel project_PN = new JPanel(new GridBagLayout());
        project_PN.setBorder(BorderFactory.createTitledBorder("Project"));
        int row = 0;
        addRow(project_PN, row++, "Project location", projectpath_TF, projectlocation_BT);
        addRow(project_PN, row++, "Build directory", buildpath_TF, builddir_BT);
        addRow(project_PN, row++, "Project name", projectname_TF, null);
        addRow(project_PN, row++, "Device name", devicename_TF, null);
        addRow(project_PN, row++, "SW version", swversion_TF, null);
        addRow(project_PN, row++, "Build", build_TF, null);
        addRow(project_PN, row++, "Models", models_TF, editmodels_BT);
        addRow(project_PN, row, "Hardware", hardware_TF, edithardware_BT);

        JPanel flash_PN = new JPanel(new GridBagLayout());
        flash_PN.setBorder(BorderFactory.createTitledBorder("Flash parameters"));
        row = 0;
        addRow(flash_PN, row++, "Kind", flash_kind_CB, null);
        addRow(flash_PN, row++, "Chip", flash_chip_CB, null);
        addRow(flash_PN, row++, "Size", flash_size_CB, null);
        addRow(flash_PN, row++, "Mode", flash_mode_CB, null);
        addRow(flash_PN, row++, "Frequency", flash_freq_CB, null);
        addRow(flash_PN, row++, "Before", before_CB, null);
        addRow(flash_PN, row, "After", after_CB, null);
        flash_PN.setPreferredSize(new Dimension(300, flash_PN.getPreferredSize().height));

        JPanel settings_PN = new JPanel(new BorderLayout());
        settings_PN.add(project_PN, BorderLayout.CENTER);
        settings_PN.add(flash_PN, BorderLayout.EAST);

        datafiles_TB.setName("datafiles_TB");
        datafiles_TB.setFillsViewportHeight(true);
        datafiles_TB.setPreferredScrollableViewportSize(new Dimension(600, 160));
        JPanel datafiles_PN = new JPanel(new BorderLayout());
        datafiles_PN.setBorder(BorderFactory.createTitledBorder("Data files"));
        datafiles_PN.add(new JScrollPane(datafiles_TB), BorderLayout.CENTER);
        JPanel datafilesbuttons_PN = new JPanel(new FlowLayout(FlowLayout.LEFT));
        datafilesbuttons_PN.add(button("Add datafile", evt -> adddatafile_BTActionPerformed()));
        datafiles_PN.add(datafilesbuttons_PN, BorderLayout.SOUTH);

        JPanel centre_PN = new JPanel(new BorderLayout());
        centre_PN.add(settings_PN, BorderLayout.NORTH);
        centre_PN.add(datafiles_PN, BorderLayout.CENTER);

        JPanel bottom_PN = new JPanel(new FlowLayout(FlowLayout.LEFT));
        bottom_PN.add(button("Load flash config", evt -> loadflashconfig_BTActionPerformed()));
        bottom_PN.add(button("Save flash config", evt -> creatormainengine.saveflashconfig()));
        bottom_PN.add(button("Generate", evt -> creatormainengine.generate()));
        bottom_PN.add(new JLabel("          "));
        bottom_PN.add(button("Log", evt -> creatormainengine.openlogwindow()));
        bottom_PN.add(button("Close", evt -> close_BTActionPerformed()));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(top_PN, BorderLayout.NORTH);
        getContentPane().add(centre_PN, BorderLayout.CENTER);
        getContentPane().add(bottom_PN, BorderLayout.SOUTH);

        refresh_guivalues();
        pack();
        setSize(new Dimension(Math.max(900, getWidth()), Math.max(650, getHeight())));
        setLocationRelativeTo(null);
    }

    /**
     * The window, as parent of the dialogs; null before it is made.
     */
    public static CreatorMainwindow get_instance() {
        return instance;
    }

    private static JTextField editableField(String _name) {
        JTextField tf = new JTextField(25);
        tf.setName(_name);
        return tf;
    }

    private static JTextField readonlyField(String _name) {
        JTextField tf = editableField(_name);
        tf.setEditable(false);
        return tf;
    }

    private static JComboBox<String> combo(String _name) {
        JComboBox<String> cb = new JComboBox<>();
        cb.setName(_name);
        return cb;
    }

    private static JButton button(String _text, java.awt.event.ActionListener _listener) {
        JButton bt = new JButton(_text);
        bt.addActionListener(_listener);
        return bt;
    }

    /**
     * Adds a label, a component stretched over the free width and an optional button to one row.
     */
    private static void addRow(JPanel _panel, int _row, String _label, JComponent _component, JComponent _extra) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = _row;
        c.insets = new Insets(2, 4, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        _panel.add(new JLabel(_label), c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        _panel.add(_component, c);
        if (_extra != null) {
            c.gridx = 2;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            _panel.add(_extra, c);
        }
    }

    /**
     * The chooser dialogs of the actions below start in the given path, else in the given
     * fallback, else in the last project directory from the preferences.
     */
    private static File startdirectory(Path _path, Path _fallback) {
        Path p = (_path != null) ? _path : (_fallback != null) ? _fallback : PreferencesEngine.getInstance().get_lastprojectPath();
        return p.toFile();
    }

    /**
     * Each action that makes the engine refresh the window first stores what was typed, so the
     * refresh does not wipe edits that were not saved yet.
     */
    private void projectlocation_BTActionPerformed() {
        updateDataFromGui();
        creatormainengine.select_projectlocation();
    }

    /**
     * Requires the project location, because reading flasher_args.json also reads the project's
     * partitions.csv. The build path is shown even when no flasher_args.json is found there.
     */
    private void builddir_BTActionPerformed() {
        if (creatormainengine.get_projectPath() == null) {
            CommonUtilities.errorHandler(this, "Project location not set, please select one first");
            return;
        }
        JFileChooser jfc = new JFileChooser(startdirectory(creatormainengine.get_projectPath(), null));
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jfc.setDialogTitle("Select build directory");
        CommonUtilities.changeButtonOfFileChooser(jfc, "Open", "Select build directory");
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            updateDataFromGui();
            creatormainengine.set_buildDir(jfc.getSelectedFile().toPath());
            refresh_guivalues();
        }
    }

    private void loadflashconfig_BTActionPerformed() {
        JFileChooser jfc = new JFileChooser(startdirectory(creatormainengine.get_projectPath(), null));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setFileFilter(new FileNameExtensionFilter("Flash config (*.json)", "json"));
        jfc.setDialogTitle("Load flash config");
        CommonUtilities.changeButtonOfFileChooser(jfc, "Open", "Load the selected flash config");
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            updateDataFromGui();
            creatormainengine.flashdataSelected(jfc.getSelectedFile());
        }
    }

    private void adddatafile_BTActionPerformed() {
        JFileChooser jfc = new JFileChooser(startdirectory(creatormainengine.get_buildPath(), creatormainengine.get_projectPath()));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setDialogTitle("Add datafile");
        CommonUtilities.changeButtonOfFileChooser(jfc, "Add", "Add the selected file as data file");
        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            updateDataFromGui();
            creatormainengine.addDatafileByFilechooser(jfc.getSelectedFile().toPath());
        }
    }

    private void editmodels_BTActionPerformed() {
        updateDataFromGui();
        creatormainengine.openModelWindow();
    }

    private void edithardware_BTActionPerformed() {
        updateDataFromGui();
        creatormainengine.openHardwareWindow();
    }

    /**
     * Shared by the Close button and the title-bar close button.
     */
    private void close_BTActionPerformed() {
        creatormainengine.closeConsole();
        creatormainengine.closeCreator();
        setVisible(false);
    }

    /**
     * Copies all values of the engine into the fields, showing "" for null. Runs on the event
     * thread: directly when called there, otherwise queued.
     */
    public void refresh_guivalues() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::refresh_guivalues);
            return;
        }
        projectpath_TF.setText(pathText(creatormainengine.get_projectPath()));
        buildpath_TF.setText(pathText(creatormainengine.get_buildPath()));
        projectname_TF.setText(text(creatormainengine.get_projectname()));
        devicename_TF.setText(text(creatormainengine.get_devicename()));
        swversion_TF.setText(text(creatormainengine.get_swversion()));
        build_TF.setText(text(creatormainengine.get_build()));
        models_TF.setText(joined(creatormainengine.get_modelList()));
        hardware_TF.setText(joined(creatormainengine.get_hardwareList()));

        fillCombo(flash_kind_CB, Constants.possible_flash_kind, creatormainengine.get_flash_kind());
        fillCombo(flash_chip_CB, Constants.possible_flash_chip, creatormainengine.get_flash_chip());
        fillCombo(flash_size_CB, Constants.possible_flash_size, creatormainengine.get_flash_size());
        fillCombo(flash_mode_CB, Constants.possible_flash_mode, creatormainengine.get_flash_mode());
        fillCombo(flash_freq_CB, Constants.possible_flash_freq, creatormainengine.get_flash_freq());
        fillCombo(before_CB, Constants.possible_before, creatormainengine.get_before());
        fillCombo(after_CB, Constants.possible_after, creatormainengine.get_after());

        datafiles_TM.setRowCount(0);
        ArrayList<FlashData_struct> datafiles = creatormainengine.get_datafileslist();
        if (datafiles != null) {
            for (FlashData_struct d : new ArrayList<>(datafiles)) {
                datafiles_TM.addRow(new Object[]{text(d.get_data_name()), text(d.get_data_offset()), text(d.get_data_md5())});
            }
        }
    }

    /**
     * Refills the combo box with the offered values and selects the current one. A value that is
     * not offered, such as "encrypt" or "plain" from a loaded file, is added at the top so it
     * survives the next updateDataFromGui; a null value leaves nothing selected.
     */
    private static void fillCombo(JComboBox<String> _combo, String[] _possible, String _value) {
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(_possible);
        if (_value != null && model.getIndexOf(_value) < 0) {
            model.insertElementAt(_value, 0);
        }
        model.setSelectedItem(_value);
        _combo.setModel(model);
    }

    private static String text(String _value) {
        return (_value == null) ? "" : _value;
    }

    private static String pathText(Path _path) {
        return (_path == null) ? "" : _path.toAbsolutePath().toString();
    }

    private static String joined(List<String> _list) {
        return (_list == null) ? "" : String.join(", ", new ArrayList<>(_list));
    }

    /**
     * Writes the typed text (trimmed) and the selected flash parameters to the engine; lists and
     * paths are left alone. Off the event thread it waits for the event thread to do it, so the
     * engine holds the values when this returns.
     */
    public void updateDataFromGui() {
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(this::updateDataFromGui);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return;
        }
        creatormainengine.set_projectname(projectname_TF.getText().trim());
        creatormainengine.set_devicename(devicename_TF.getText().trim());
        creatormainengine.set_swversion(swversion_TF.getText().trim());
        creatormainengine.set_build(build_TF.getText().trim());
        creatormainengine.set_flash_kind((String) flash_kind_CB.getSelectedItem());
        creatormainengine.set_flash_chip((String) flash_chip_CB.getSelectedItem());
        creatormainengine.set_flash_size((String) flash_size_CB.getSelectedItem());
        creatormainengine.set_flash_mode((String) flash_mode_CB.getSelectedItem());
        creatormainengine.set_flash_freq((String) flash_freq_CB.getSelectedItem());
        creatormainengine.set_before((String) before_CB.getSelectedItem());
        creatormainengine.set_after((String) after_CB.getSelectedItem());
    }

    /**
     * The project name as typed, trimmed; it may differ from the engine's until updateDataFromGui.
     */
    public String get_projectname_out_of_gui() {
        return projectname_TF.getText().trim();
    }
}
