/*
 * Turns flasher console output and explicit calls into status-label and console messages on
 * MainEngine, and runs two one-second timers on a background thread. put_receivedConsoleData keeps
 * a rolling text window and maps known phrases to setStatus. setStatus runs each transition's side
 * effects once, such as timer starts and stops and comm port close or reopen. The timer thread
 * only reads the flags and counters that setStatus, startTimer and stopTimer set, so timing
 * depends on which statuses arrive and in what order.
 */
package zensanix.status;

import common.CommonUtilities;

import zensanix.engines.MainEngine;
import zensanix.engines.MainWindow;

import java.awt.Color;

public class StatusEngine implements Runnable {

    /**
     * Receives every label, console, timer and comm port update; the engine holds no UI of its
     * own.
     */
    private final MainEngine mainengine;
    /**
     * Last 50 characters of flasher output, scanned for trigger phrases; transitions clear it so
     * old text cannot match again.
     */
    private String serialHistoryBuffer;
    /**
     * Set before the thread starts; the run loop continues while it stays true.
     */
    private volatile boolean keeponrunning = false;
    private volatile boolean keepOnTimerRunning = false;
    private volatile long errorCounter = 0;
    private volatile long timerCounter = 0;

    public StatusEngine(MainEngine _mainengine) {
        mainengine = _mainengine;
        serialHistoryBuffer = "";
        keeponrunning = true;
        // The "timer" thread starts in the constructor, so the loop is live before any status is
        // set.
        Thread t = new Thread(this);
        t.setName("timer");
        t.start();
    }

    public void setStatustxt(String statusTxt, Color statusColor) {
        mainengine.setStatusLB(statusTxt, statusColor);

    }

    /**
     * Last applied status; setStatus compares against it to drop repeats caused by a phrase
     * staying in the buffer.
     */
    private Status prviousStatus = Status.unknwon;

    /**
     * A null status blanks the label without touching prviousStatus, so the next non-null status
     * is always applied.
     */
    public void setStatus(Status currentStatus) {
        if (null == currentStatus) {
            mainengine.setStatusLB("", Color.black);

        } //only change state if we are switchin
        else if (prviousStatus != currentStatus) {

            switch (currentStatus) {
                case init:
                    mainengine.setStatusLB("Please select data by clicking the button 'flash data'", Color.BLUE);
                    mainengine.add_txtToConsole_with_return("\nPlease select data by clicking the button 'flash data'", Color.WHITE);
                    break;
                case dataSuccessfulExtracted:
                    mainengine.setStatusLB("Data succesful extracted", Color.BLUE);
                    mainengine.add_txtToConsole_with_return("\nData succesful extracted", Color.WHITE);
                    break;
                case dataSuccesfulCopied:
                    mainengine.setStatusLB("Data succesful copied", Color.BLUE);
                    mainengine.add_txtToConsole_with_return("\nData succesful copied", Color.WHITE);

                    break;
                case dataSuccesfulIntepreted:
                    mainengine.setStatusLB("Data succesful interpreted, please click the button 'flash' to upload the data to the device", Color.BLUE);
                    mainengine.add_txtToConsole_with_return("\nData succesful interpreted, please click the button 'flash' to upload the data to the device", Color.WHITE);
                    break;
                // Starts the error timer; unless writingtodevice or the "...____" phrase stops it,
                // run() raises the fatal error.
                case waitingfordevice:
                    startErrorTimer();
                    mainengine.setStatusLB("Waiting for the device, please put the device in update mode", Color.RED);
                    mainengine.add_txtToConsole_with_return("\nWaiting for the device, please put the device in update mode", Color.RED);
                    serialHistoryBuffer = "";
                    // Storing unknwon instead of waitingfordevice lets a later waitingfordevice
                    // pass the repeat check and restart the error timer.
                    currentStatus = Status.unknwon;
                    break;
                case fatalconnectionerror:
                    mainengine.setStatusLB("Flashing failed.. please try again", Color.RED);
                    mainengine.add_txtToConsole_with_return("\nFlashing failed.. please try again, (Maybe other COMM port)", Color.RED);
                    serialHistoryBuffer = "";
                    // The flash has ended: stops the elapsed timer and reopens the comm port closed
                    // at flashstarted, as readyflashing does.
                    stopTimer();
                    mainengine.openCommPort();
                    break;
                case writingtodevice:
                    stopErrorTimer();
                    mainengine.setStatusLB("Busy flashing device", new Color(0, 180, 0));
                    mainengine.add_txtToConsole_with_return("\nBusy flashing device", Color.BLUE);

                    break;
                case flashstarted:
                    // Releases the comm port so the flasher can use it; readyflashing or
                    // fatalconnectionerror reopens it.
                    mainengine.closeCommPort();
                    mainengine.setStatusLB("Set device in flash mode. Going to flash device, or select correct comm port", Color.BLACK);
                    mainengine.add_txtToConsole_with_return("\nSet device in flash mode. Going to flash device", Color.GREEN);
                    serialHistoryBuffer = "";
                    startErrorTimer();
                    // Resets the elapsed counter to 0, so the label counts seconds from this
                    // flash.
                    startTimer();
                    break;
                case readyflashing:
                    mainengine.setStatusLB("Ready flashing", Color.BLACK);
                    mainengine.add_txtToConsole_with_return("\nReady flashing", Color.WHITE);
                    serialHistoryBuffer = "";
                    stopTimer();
                    // Reopens the comm port closed at flashstarted.
                    mainengine.openCommPort();
                    break;
                case errorencrypted:
                    mainengine.setStatusLB("Update failed. Trying to encypt firmware while device is not encypted", Color.RED);
                    mainengine.add_txtToConsole_with_return("\nUpdate failed. Trying to encypt firmware while device is not encypted", Color.RED);
                    serialHistoryBuffer = "";
                    break;
                case flash_is_empty:
                    mainengine.setStatusLB("Flash is empty", Color.RED);
                    mainengine.add_txtToConsole_with_return("\nFlash is empty, did you flash PLAIN instead of ENCRYPTED?", Color.RED);
                    serialHistoryBuffer = "";
                    break;
                case startting_to_encrypt:
                    mainengine.setStatusLB("Starting to encrypt... WAIT", Color.RED);
                    mainengine.add_txtToConsole_with_return("Starting to encrypt... WAIT", Color.RED);
                    serialHistoryBuffer = "";
                    // Restarts the elapsed-time label for encryption; reboot_after_encryption
                    // stops it.
                    startTimer();
                    break;
                case busy_encrypting:
                    mainengine.setStatusLB("Busy encrypting... WAIT", Color.RED);
                    mainengine.add_txtToConsole_with_return("\nBusy encrypting... WAIT", Color.RED);
                    serialHistoryBuffer = "";
                    break;
                case encryption_completed:
                    mainengine.setStatusLB("Ready with encryption", Color.RED);
                    mainengine.add_txtToConsole_with_return("\nReady with encryption", Color.RED);
                    serialHistoryBuffer = "";
                    break;
                case reboot_after_encryption:
                    mainengine.setStatusLB("Idle", new Color(0, 180, 0));
                    mainengine.add_txtToConsole_with_return("Resetting after encryption", Color.GREEN);
                    mainengine.add_txtToConsole_with_return("Ready to flash new device", Color.WHITE);
                    serialHistoryBuffer = "";
                    stopTimer();
                    break;

                // Only unknwon reaches here, since every other constant has its own case.
                default:
                    mainengine.setStatusLB("", Color.black);
            }
            prviousStatus = currentStatus;
        }

    }

    /**
     * Appends one received character and trims from the front. Each call adds exactly one
     * character, so trimming one keeps the buffer at 50; the 51st character drops the oldest.
     */
    public void put_receivedConsoleData(int data) {
        serialHistoryBuffer = serialHistoryBuffer + Character.toString((char) data);
        if (serialHistoryBuffer.length() > 50) {
            serialHistoryBuffer = serialHistoryBuffer.substring(1);
        }
        // Seeing this phrase counts as proof the flasher started, so the pending fatal-error
        // report is cancelled.
        if (serialHistoryBuffer.contains("...____")) {
            System.out.println("detected espflash started");
            stopErrorTimer();
        }

        //set right status
        if (serialHistoryBuffer.contains("_____.....")) {
            setStatus(Status.waitingfordevice);
        } else if (serialHistoryBuffer.contains("A fatal error")) {
            setStatus(Status.fatalconnectionerror);
        } else if (serialHistoryBuffer.contains("occurred")) {
            setStatus(Status.fatalconnectionerror);
        } else if (serialHistoryBuffer.contains("Writing")) {
            setStatus(Status.writingtodevice);
        } else if (serialHistoryBuffer.contains("RTS pin...")) {
            setStatus(Status.readyflashing);
        } else if (serialHistoryBuffer.contains("Leaving..")) {
            setStatus(Status.readyflashing);
        } else if (serialHistoryBuffer.contains("efuse")) {
            setStatus(Status.errorencrypted);
        }
    }

    //start timer
    public void startTimer() {
        // Restarting always resets the count, so the label shows seconds since the latest start.
        timerCounter = 0;
        keepOnTimerRunning = true;
    }

    public void stopTimer() {
        keepOnTimerRunning = false;
    }

    /**
     * Set by waitingfordevice and flashstarted; cleared by writingtodevice, the "...____" phrase
     * or the error report itself.
     */
    private volatile boolean keepOnErrorTimerRunning = false;

    //start error timer
    private void startErrorTimer() {
        errorCounter = 0;
        keepOnErrorTimerRunning = true;
    }

    private void stopErrorTimer() {
        keepOnErrorTimerRunning = false;
    }

    @Override
    public void run() {
        // Each pass sleeps 1 s, then updates the elapsed label if that timer runs.
        while (keeponrunning) {
            CommonUtilities.sleep(1000);
            if (keepOnTimerRunning) {
                timerCounter = timerCounter + 1;
                mainengine.set_timer_LB(timerCounter);
            }
            // While the error timer runs, each pass sleeps an extra second, so the elapsed label
            // advances every 2 s. Trace: counter goes 0→5 over five 2 s passes, and the sixth
            // pass, after 1 s more (about 11 s), reports the error.
            if (keepOnErrorTimerRunning && errorCounter < 5) {
                CommonUtilities.sleep(1000);
                errorCounter = errorCounter + 1;
            } else if (keepOnErrorTimerRunning) {
                // Cleared before reporting, so the error is shown once per start.
                keepOnErrorTimerRunning = false;
                CommonUtilities.errorHandler(MainWindow.get_instance(), "Fatal error, unable to execute flasher..");
            }
        }

    }
}
