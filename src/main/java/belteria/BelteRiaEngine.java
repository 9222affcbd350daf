/*
 * Manages the serial console port for the COM port chosen in MainEngine, at the baud rate stored
 * in PreferencesEngine. openPort and closePort hold all port changes; baud changes, COM changes,
 * toggling, silencing and blocking are close-then-open sequences built on them. Received bytes go
 * to the console window and to a rolling 80-character buffer. Encryption progress phrases in that
 * buffer become MainEngine statuses. Keys typed in the window are written back to the port.
 */
package belteria;

import common.CommonUtilities;
import common.ConsoleKeyListner;
import common.PreferencesEngine;

import zensanix.engines.MainEngine;
import zensanix.status.Status;

import java.awt.Color;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public class BelteRiaEngine implements SerialPortEventListener, ConsoleKeyListner {

    private final MainEngine mainengine;
    private BelteRiaWindow serialconsolewindow;
    private SerialPort port;
    /**
     * Rolling 80-character window of received text scanned for encryption phrases.
     */
    private String mainstring = "";
    private String currentportName = ""; 
    /**
     * When true ("Silent"), the port is closed and received text is not parsed for status.
     */
    private boolean disableautomsg = false;

    public BelteRiaEngine(MainEngine _mainengine) {
        mainengine = _mainengine;

    }

    /**
     * Runs on the Swing thread. The window is created once and reused, and each call also tries to
     * open the port; failures are only printed.
     */
    public void openBelteRiaWindow() {

        SwingUtilities.invokeLater(() -> {
            if (serialconsolewindow == null) {
                 serialconsolewindow = new BelteRiaWindow(this);
            }
            serialconsolewindow.setVisible(true);
            serialconsolewindow.toFront();
            serialconsolewindow.set_consoleKeyListner(this);

            try {
                openPort();
            } catch (SerialPortException e) {
                e.printStackTrace();
            }

        });
    }

    /**
     * Acts only on an open port: it closes it, waits 100 ms, then reopens, so openPort reads the
     * new baud rate.
     */
    public void  baudRateChanged(){
        System.out.println("baudRateChanged"); 
      if(port!=null && port.isOpened()){
        //only change the port
        add_txt_with_return("Changing baudrate to: "+PreferencesEngine.getInstance().get_consoleBaudrate(), Color.CYAN);
        closePort();
        CommonUtilities.sleep(100); 
        try {
            openPort();
        } catch (SerialPortException e) {
            add_txt_with_return("Serial port exception "+e.toString(), Color.RED); 
        }
      }
    }

    private void setDataIntoSerialWindow(boolean portopen, String portName) {
        // Port changes before the window exists leave no trace in any window.
        if (serialconsolewindow == null) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            if (!portopen) {
                serialconsolewindow.set_enableBT_function("Open port", Color.WHITE, new Color(0, 180, 0));
                serialconsolewindow.set_status("port closed: " + portName, Color.gray);
                serialconsolewindow.add_txt_with_return("\nSerialport closed: " + portName + "\n", Color.CYAN);
               
            } else {
                serialconsolewindow.add_txt_with_return("\nSerialport opened: " + portName + "\n", Color.CYAN);
                serialconsolewindow.set_enableBT_function("Close port", Color.WHITE, Color.RED);
                serialconsolewindow.set_status("port open: " + portName, Color.BLUE);
            }
        });

    }

    public void openPort() throws SerialPortException {
        
        // Returns early if already open, so repeated calls are harmless.
        if(get_serialportstatus_isOpen()){
            System.out.println("Open serial, port was already open"); 
            return;
        }

        //If other com port is selected, remove port
        if (port == null || currentportName == null || currentportName.equals(mainengine.get_selectedCOMMport()) == false) {
            currentportName = mainengine.get_selectedCOMMport();
            System.out.println("Going to openport: " + currentportName); 
            if (port != null) {
                try {
                    System.out.println("Other port was already open, closing the port" ); 
                    port.closePort();
                } catch (SerialPortException e2) {
                }
            }
            port = new SerialPort(currentportName);
        }

        int selectedBaudrate = SerialUtils.get_baudrate(PreferencesEngine.getInstance().get_consoleBaudrate());

        System.out.println("Opening port"); 
        port.openPort();
        // With jssc's constants, 8, 1 and 0 mean 8 data bits, 1 stop bit and no parity.
        port.setParams(selectedBaudrate, 8, 1, 0);
        // Only received-character events are requested; they drive serialEvent.
        port.setEventsMask(SerialPort.MASK_RXCHAR);
        port.addEventListener(this);
        setDataIntoSerialWindow(true, currentportName);

    }

    public void closePort() {

        System.out.println("Closing serial"); 

        if (port == null) {
            System.out.println("Closing serial, port was NULL"); 
            return;
        }

        if (get_serialportstatus_isOpen() == false) {
            System.out.println("Closing serial, port was already clos"); 
            return;
        }

        try {
            System.out.println("Closing serial, port is closed"); 
            port.closePort();
            // The window shows "closed" only after closePort succeeds; on an exception the window
            // state is left unchanged.
            setDataIntoSerialWindow(false, currentportName);

        } catch (SerialPortException ex) {
            ex.printStackTrace();
        }
    }

    public void toglePortState() {
        System.out.println("toglePortState"); 

        if(port != null && port.isOpened()){
            closePort();
        }
        else{
            try {
                openPort();
            } catch (SerialPortException e) {
                add_txt_with_return("Serial port exception "+e.toString(), Color.RED); 
            }
        }

    }

    @Override
    public void serialEvent(SerialPortEvent evt) {

        // Each receive event reads all bytes waiting, on its own thread, so the jssc event thread
        // is not held by parsing or window updates. One thread at a time reads and hands on, so
        // the chunks keep the order in which they arrived.
        Thread t = new Thread(() -> {
            synchronized (this) {
                try {
                    byte[] buf = port.readBytes();
                    if (buf == null || buf.length <= 0) {
                        return;
                    }
                    // Decodes with the platform default charset.
                    String s = new String(buf, 0, buf.length);

                    add_data_into_progressParser(s);

                    if (serialconsolewindow != null) {
                        serialconsolewindow.print_consoleData(s);
                    }
                } catch (SerialPortException e) {
                    e.printStackTrace();
                }
            }

        });
        t.setName("BelteRiaEngine");
        t.start();
    }

    private void add_data_into_progressParser(String data) {

        // Silent mode skips parsing, but serialEvent still prints the data to the window.
        if (disableautomsg) {
            return;
        }
        mainstring = mainstring + data;
        // Keeps only the newest 80 characters. For example, 70 stored plus 20 new is 90, so
        // substring(10, 90) is kept.
        if (mainstring.length() > 80) {
            mainstring = mainstring.substring(mainstring.length() - 80, mainstring.length());
        }

        // The first matching phrase wins. A phrase still in the window calls setStatus again on
        // every new chunk.
        if (mainstring.contains("flash read err, 1000")) {
            mainengine.setStatus(Status.flash_is_empty);
        } else if (mainstring.contains("Generating new flash encryption key")) {
            mainengine.setStatus(Status.startting_to_encrypt);
        } else if (mainstring.contains("Encrypting partition")) {
            mainengine.setStatus(Status.busy_encrypting);
        } else if (mainstring.contains("Flash encryption completed")) {
            mainengine.setStatus(Status.encryption_completed);
        } else if (mainstring.contains("Resetting with flash encryption enabled")) {
            mainengine.setStatus(Status.reboot_after_encryption);
        }

    }

    /**
     * Records that blockserial(true) closed an open port, so blockserial(false) reopens only in
     * that case.
     */
    private boolean portwasbusy = false;

    /**
     * With true, the open-port button is disabled and an open port is closed for another user.
     * With false, the port is reopened if it had been open.
     */
    public void blockserial(boolean b) {
        if (serialconsolewindow != null) {
            serialconsolewindow.disble_open_port_button(b);
        }
        if (b) {
            if (get_serialportstatus_isOpen()) {
                toglePortState();
                add_txt_with_return("Serialport claimed by other process", Color.RED);
                portwasbusy = true;
            }
        } else if (portwasbusy) {
            portwasbusy = false;
            toglePortState();
            if (serialconsolewindow != null) {
                serialconsolewindow.add_txt_with_return("Serialport reowned by console", Color.RED);
            }

        }
    }

    /**
     * Changing mode also opens or closes the port, then updates the "Listening"/"Silent" label.
     */
    public final void set_disableautomsg(boolean _status) {
        disableautomsg = _status;
        if(disableautomsg){
            closePort();
        }
        else{
            try {
                openPort();
            } catch (SerialPortException e) {
                add_txt_with_return("Serial port exception "+e.toString(), Color.RED); 
            }
        }

        set_disableautomsStatus();

    }

    public boolean get_disableautomsg() {
        return disableautomsg;

    }

    private void set_disableautomsStatus() {
        if (disableautomsg == false) {
            mainengine.set_serialportmonitor_LB("Listening", new Color(0, 180, 0));
        } else {
            mainengine.set_serialportmonitor_LB("Silent", Color.ORANGE);
        }
    }

    /**
     * Waits 250 ms after closing. openPort then sees a different selected name and builds a new
     * SerialPort.
     */
    public void commportChanged() {
        System.out.println("commportChanged "); 
        closePort();
        CommonUtilities.sleep(250);
        try {
            openPort();
        } catch (SerialPortException e) {
            add_txt_with_return("Serial port exception "+e.toString(), Color.RED); 
        }
    }

    /**
     * Reopens the port and refreshes the label only in listening mode.
     */
    public void invokeListnerIfWanted(){
        System.out.println("invokeListnerIfWanted "); 
        if(disableautomsg==false){
            try {
                openPort();
            } catch (SerialPortException e) {
                add_txt_with_return("Serial port exception "+e.toString(), Color.RED); 
            }
            set_disableautomsStatus(); 
        }
        else{
            System.out.println("Nothing to invokce"); 
        }

    }

    public boolean get_serialportstatus_isOpen(){
        if (port !=null && port.isOpened()) {
            return true; 
        }
        return false; 
    }

    public void add_txt_with_return(String _txt, Color _color) {
        if (serialconsolewindow != null) {
            serialconsolewindow.add_txt_with_return(_txt, _color);
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
        if(get_serialportstatus_isOpen()){
            char c=e.getKeyChar();
            // The cast keeps the low 8 bits of the char, so characters above 255 are truncated.
            // Write errors are ignored.
            byte b=(byte)c;
            try {
                port.writeByte(b);
            } catch (SerialPortException e1) {
            }
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {}

    @Override
    public void keyReleased(KeyEvent e) {}

    /**
     * Tests by opening, waiting 100 ms and closing. Any SerialPortException from openPort,
     * including setParams, counts as busy. A port the console holds open is left open and counts
     * as available.
     */
    public boolean is_serialPortBusy() {
        System.out.print("Check if serialPort is busy:"); 
        if (get_serialportstatus_isOpen()) {
            System.out.println("Serial port is held by the console");
            return false;
        }
       try {
            //Try to open the port. 
            openPort(); 
            //Leave the port for a little time
            CommonUtilities.sleep(100); 
            //Close the port
            closePort(); 
            System.out.println("Serial port is availble"); 
        } catch (SerialPortException e) {
            System.out.println("Serial port is busy"); 
            return true; 
        }
        return false; 
        
    }

}
