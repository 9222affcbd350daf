/*
 * Runs shell work through bash for MainEngine. sendCommand starts a script file from its own
 * directory, marks the engine busy, and feeds output bytes to MainEngine one at a time until the
 * end of the stream or until killOldProces sets the shared kill flag. The running process is kept
 * in a field that an exit callback clears on Java 9 and later. sendCommandWithResult is a separate
 * blocking call that returns a command's output as text.
 */
package zensanix.commander;

import common.CommonUtilities;

import zensanix.engines.MainEngine;
import zensanix.start.Start;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Commander_linux implements Commander {

    private final MainEngine mainengine;
    //java >= 9
    private volatile Process currentRunningProces;


    public Commander_linux(MainEngine _mainengine) {
        mainengine = _mainengine;
    }


    /**
     * Checked by the read loop in sendCommand only between reads, and reset at the start of each
     * sendCommand.
     */
    private volatile boolean killSwitch = false;

    /**
     * stops reading the running task and kills it
     */
    @Override
    public void killOldProces() {
        // Setting the flag first makes the read loop stop after its current read. Below Java 9
        // nothing else happens, and the process keeps running.
        killSwitch = true;


        //destroy old task
        if (Start.get_JavaVersion() >= 9) {
            Process process = currentRunningProces;
            if (process != null) {
                mainengine.add_txtToConsole_with_return("Killing old running task", Color.red);
                process.destroyForcibly();
                CommonUtilities.sleep(1000);
            }
        }
    }

    /**
     * recieves bash script as file arguments
     */
    @Override
    public void sendCommand(File file) {
        // Blocks the caller until output ends or the kill flag stops the loop. Busy is cleared
        // afterwards, even when starting the process throws.
        mainengine.set_busyWithCommand(true);
        killSwitch = false;
        //filename
        String batchname = file.getName();
        //get the directory of the file
        File directory = file.getParentFile();


        System.out.println("directory: " + directory.getAbsolutePath());
        System.out.println("batchname: " + batchname);
        //prepare command
        ProcessBuilder processBuilder = new ProcessBuilder("bash", batchname);
        //set working dir
        processBuilder.directory(directory);
        processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);

        try {
            Process process = processBuilder.start();
            currentRunningProces = process;

            //if version < 9, you can not use the callback on exit
            if (Start.get_JavaVersion() >= 9) {
                try {
                    // Clearing the field on exit lets killOldProces skip a process that has ended.
                    process.onExit().thenAccept(ph -> currentRunningProces = null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            InputStream inputStream = process.getInputStream();

            int data = 0;

            // Each read result, including the final -1, is handed to MainEngine.
            while ((data != -1) && (!killSwitch)) {
                data = inputStream.read();
                mainengine.put_receivedConsoleData(data);
            }


        } catch (IOException e) {
            e.printStackTrace();
        }

        mainengine.set_busyWithCommand(false);
    }


    /**
     * send a command, and return the result of the output
     */
    @Override
    public String sendCommandWithResult(String command) {
        //prepare output
        StringBuilder sb = new StringBuilder();

        //prepare command, output is piped so it can be read below
        ProcessBuilder processBuilder = new ProcessBuilder("bash", "-c", command);
        processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);

        try {
            // bash -c runs the string as one command line. Output lines are joined, each ending in
            // "\n", and on failure whatever was read so far is returned.
            Process process = processBuilder.start();

            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
            }

            // Wait to get exit value
            process.waitFor();

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }
}
