/*
 * Coordinates the flash-file creator: it owns the data engine that holds the project and flash
 * settings, the generator that writes output, and the creator's Swing windows. The getters and
 * setters forward straight to the data engine, so this class keeps no copies of the settings.
 * Window-opening and console methods queue their work on the Swing event thread and create windows
 * lazily, reusing the creator, console and add-datafile windows once made. GUI results come back
 * through callbacks such as putStringArrayBuilderData and addDatafileFromRequester, which store
 * into the data engine and then refresh the creator window.
 */
package nordetra.engines;

import common.CommonUtilities;
import common.stringarraybuilder.StringArrayBuilderListner;
import common.stringarraybuilder.StringArrayBuilderWindow;
import common.stringarraybuilder.StringArrayType;

import zensanix.engines.MainEngine;
import zensanix.structs.FlashData_struct;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class CreatorMainengine implements StringArrayBuilderListner {


    /**
     * Stays null until the first openCreator task runs on the event thread. refresh_guivalues and
     * get_projectname_out_of_gui dereference it, so they need that to have happened.
     */
    private CreatorMainwindow creatorwindow;
    /**
     * Created on the first console call and kept after closeConsole disposes it.
     */
    private CreatorConsoleWindow consolewindow;
    private final CreatorDataengine dataengine;
    private final CreatorFlashFileGenerator generatorengine;
    private final MainEngine mainengine;
    /**
     * Shared by the model and hardware editors, so opening either one disposes whichever is
     * showing.
     */
    private StringArrayBuilderWindow stringArrayBuilderWindow;
    private CreatorAddDatafileWindow creatoradddatafilewindow;


    /**
     * Shows a notice that the flash parameters are at their defaults, before any window of this
     * engine is opened.
     */
    public CreatorMainengine(MainEngine _mainengine) {
        mainengine = _mainengine;
        //init the data engine
        dataengine = new CreatorDataengine(this);
        //init the flash writer
        generatorengine = new CreatorFlashFileGenerator(this);
        //set info
        CommonUtilities.infoHandler(CreatorMainwindow.get_instance(), "Flash parameters set to default");
    }


    /**
     * will open the gui
     */
    public void openCreator() {
        //start in gui thread
        SwingUtilities.invokeLater(() -> {
            // Reuses the window created on the first call, so repeated calls only raise it.
            if (creatorwindow == null) {
                creatorwindow = new CreatorMainwindow(this);
            }
            creatorwindow.toFront();
            creatorwindow.setVisible(true);
        });
    }


    /**
     * open the string manager
     */
    public void openModelWindow() {
        //start in gui thread
        SwingUtilities.invokeLater(() -> {
            // The list is read from the data engine when the task runs, and edits come back
            // through putStringArrayBuilderData tagged StringArrayType.model.
            if (stringArrayBuilderWindow != null) stringArrayBuilderWindow.dispose();
            stringArrayBuilderWindow = new StringArrayBuilderWindow(this, StringArrayType.model, dataengine.get_modelList());
            stringArrayBuilderWindow.toFront();
            stringArrayBuilderWindow.setVisible(true);
        });
    }


    /**
     * open the string manager
     */
    public void openHardwareWindow() {
        //start in gui thread
        SwingUtilities.invokeLater(() -> {
            if (stringArrayBuilderWindow != null) stringArrayBuilderWindow.dispose();
            stringArrayBuilderWindow = new StringArrayBuilderWindow(this, StringArrayType.hardware, dataengine.get_hardwareList());
            stringArrayBuilderWindow.toFront();
            stringArrayBuilderWindow.setVisible(true);
        });
    }



    /**
     * Differs from add_txtToConsole_with_return only in which console method receives the text.
     * Both force the console visible and in front on every call, even after the user closed it.
     */
    public void add_txtToConsole_with_noreturn(String txt, Color c){
        //start in gui thread
        SwingUtilities.invokeLater(() -> {
            if (consolewindow == null) {
                consolewindow = new CreatorConsoleWindow();
            }
            consolewindow.toFront();
            consolewindow.setVisible(true);
            consolewindow.add_txt_no_return(txt,c);
            //also send to system for debugging
            System.out.println(txt);
        });
    }



    public void add_txtToConsole_with_return(String txt, Color c){
        //start in gui thread
        SwingUtilities.invokeLater(() -> {
            if (consolewindow == null) {
                consolewindow = new CreatorConsoleWindow();
            }
            consolewindow.toFront();
            consolewindow.setVisible(true);
            // The console append and the stdout echo after it both run in the queued task, so
            // stdout keeps the console's order.
            consolewindow.add_txtToConsole_with_return(txt,c);
            //also send to system for debugging
            System.out.println(txt);
        });
    }


    /**
     * open the console
     */
    public void openlogwindow(){
        //start in gui thread
        SwingUtilities.invokeLater(() -> {
            if (consolewindow == null) {
                consolewindow = new CreatorConsoleWindow();
            }
            consolewindow.toFront();
            consolewindow.setVisible(true);
        });
    }



    /**
     * Stores the path before looking for flasher_args.json in it, so the build path is set even
     * when the file is missing. For /p/build the file checked is /p/build/flasher_args.json; a
     * null path fails at resolve.
     */
    public void set_buildDir( Path selectedBuildPath) {
        dataengine.set_buildPath(selectedBuildPath);
        //interpret the json file
        Path flasherArgsPath = selectedBuildPath.resolve("flasher_args.json");
        if (Files.exists(flasherArgsPath)){
            add_txtToConsole_with_return("Found flasher aguments in build directory", Color.WHITE);
            dataengine.interpretJson_flasher_args_from_builddir(flasherArgsPath);
        }else {
            add_txtToConsole_with_return("Could not find flasher aguments in build directory, rebuild project" + CommonUtilities.get_stringOfPathForGui(flasherArgsPath), Color.RED);
        }
    }




    /**
     * Requires the creator window to exist; see the creatorwindow field.
     */
    public void refresh_guivalues(){
        creatorwindow.refresh_guivalues();
    }




    public Path get_projectPath() {
        return dataengine.get_projectPath();
    }

    public void set_projectPath(Path _projectPath) {
        dataengine.set_projectPath(_projectPath);
    }






    public Path get_buildPath() {
        return dataengine.get_buildPath();
    }

    /**
     * Stores the path only, without the flasher_args.json lookup that set_buildDir does.
     */
    public void set_buildPath(Path _projectPath) {
        dataengine.set_buildPath(_projectPath);
    }






    /**
     * The flash settings below are plain pass-throughs to the data engine.
     */
    public String get_flash_mode() {
        return dataengine.get_flash_mode();
    }

    public void set_flash_mode(String _flash_mode) {
        dataengine.set_flash_mode(_flash_mode);
    }





    public String get_flash_size() {
        return dataengine.get_flash_size();
    }

    public void set_flash_size(String _flash_size) {
        dataengine.set_flash_size(_flash_size);
    }






    public String get_flash_freq() {
        return dataengine.get_flash_freq();
    }

    public void set_flash_freq(String _flash_freq) {
        dataengine.set_flash_freq(_flash_freq);
    }





    public String get_flash_chip() {
        return dataengine.get_flash_chip();
    }

    public void set_flash_chip(String _flash_chip) {
        dataengine.set_flash_chip(_flash_chip);
    }





    public String get_flash_kind() {
        return dataengine.get_flash_kind();
    }

    public void set_flash_kind(String _flash_kind) {
        dataengine.set_flash_kind(_flash_kind);
    }





    public String get_after() {
        return dataengine.get_after();
    }

    public void set_after(String _after) {
        dataengine.set_after(_after);
    }





    public String get_before() {
        return dataengine.get_before();
    }

    public void set_before(String _before) {
        dataengine.set_before(_before);
    }









    public ArrayList<FlashData_struct> get_datafileslist() {
        return dataengine.get_datafileslist();
    }

    public void set_datafileslist(ArrayList<FlashData_struct> _datalist) {
        dataengine.set_datafileslist(_datalist);
    }








    public String get_projectname() {
        return dataengine.get_projectname();
    }

    public void set_projectname(String _projectname) {
        dataengine.set_projectname(_projectname);
    }






    public String get_devicename() {
        return dataengine.get_devicename();
    }

    public void set_devicename(String _devicename) {
        dataengine.set_devicename(_devicename);
    }







    public String get_swversion() {
        return dataengine.get_swversion();
    }

    public void set_swversion(String _swversion) {
        dataengine.set_swversion(_swversion);
    }







    public String get_build() {
        return dataengine.get_build();
    }

    public void set_build(String _build) {
        dataengine.set_build(_build);
    }






    public ArrayList<String> get_modelList() {
        return dataengine.get_modelList();
    }

    public void set_modelList(ArrayList<String> _modelList) {
        dataengine.set_modelList(_modelList);
    }







    public ArrayList<String> get_hardwareList() {
        return dataengine.get_hardwareList();
    }

    public void set_hardwareList(ArrayList<String> _hardwareList) {
        dataengine.set_hardwareList(_hardwareList);
    }







    public void select_projectlocation() {
        dataengine.select_projectPath();
    }


    public void flashdataSelected(File selectedFile) {
        dataengine.flashdataSelected(selectedFile);
    }

    /**
     * Called by the string array builder window with the edited list. The type tells the data
     * engine which list the result is for, and the GUI is refreshed afterwards, which needs the
     * creator window.
     */
    @Override
    public void putStringArrayBuilderData(StringArrayType _type, ArrayList<String> _list) {
        dataengine.putStringArrayBuilderData(_type, _list);
        refresh_guivalues();
    }


    public void generate() {
        generatorengine.generate();
    }

    public void saveflashconfig() {
        generatorengine.saveflashconfig();
    }


    /**
     * Does nothing if no console was ever opened. The field is not cleared, so the next console
     * message shows the disposed window again.
     */
    public void closeConsole() {
        if (consolewindow != null) consolewindow.dispose();
    }

    /**
     * Leaves the creator window as it is and asks the flasher's engine to bring back its main
     * window.
     */
    public void closeCreator() {
        mainengine.reopenMainWindow();
    }


    /**
     * update de datamodel based on the gui
     */
    public void updateDataFromGui(){
        // Skipped when the creator window was never opened, so the data model then keeps its
        // current values.
        if (creatorwindow != null){
            creatorwindow.updateDataFromGui();
        }
    }



    /**
     * Hashes the chosen file with MD5 on the calling thread, then shows the add-datafile window on
     * the event thread with the path and hash; nothing is stored here.
     */
    public void addDatafileByFilechooser(Path selectedFilePath) {


        //try to get file checksum
        String filehash;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            filehash = CommonUtilities.getFileChecksum(digest, selectedFilePath);
            // A null checksum, an I/O error or a missing MD5 provider all fall through to the
            // error message below.
            if (filehash != null) {
                // open the add datafile window in the gui thread
                SwingUtilities.invokeLater(() -> {
                    // The window is reused, so each selection overwrites the path and hash it
                    // shows.
                    if (creatoradddatafilewindow == null) {
                        creatoradddatafilewindow = new CreatorAddDatafileWindow(this);
                    }
                    creatoradddatafilewindow.set_filelocationpath(selectedFilePath);
                    creatoradddatafilewindow.set_filehash(filehash);
                    creatoradddatafilewindow.setVisible(true);
                    creatoradddatafilewindow.toFront();
                });
                // Returning here skips the failure message that the other outcomes reach.
                return;
            }
        } catch (IOException | NoSuchAlgorithmException ignored) {
        }
        add_txtToConsole_with_return("Unable to add selected datafile" + CommonUtilities.get_stringOfPathForGui(selectedFilePath), Color.RED);
    }



    /**
     * Stores the entry with its offset and hash, then refreshes the creator window, which must
     * already exist.
     */
    public void addDatafileFromRequester(Path _filePath, String _fileOffset, String _fileHash) {
        dataengine.addDatafileFromRequester(_filePath, _fileOffset, _fileHash);
        //update gui
        refresh_guivalues();
    }

    /**
     * Reads the name typed in the creator window rather than the stored project name, and needs
     * that window to exist.
     */
    public String get_projectname_out_of_gui() {
        return creatorwindow.get_projectname_out_of_gui();
    }
}
