/*
 * Runs Windows batch scripts and command lines through cmd /c for MainEngine. sendCommand starts a
 * script from its own folder, marks the engine busy, and passes each output byte to MainEngine
 * until the stream ends or killOldProces raises the shared kill flag. An exit callback, registered
 * on Java 9 and later, clears the tracked process so later kills skip it. sendCommandWithResult
 * blocks until the command's output has been read and returns it.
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

public class Commander_windows implements Commander {

    private final MainEngine mainengine;
    private volatile Process currentRunningProces;


    public Commander_windows(MainEngine _mainengine) {
        mainengine = _mainengine;
    }


    /**
     * Read by the sendCommand loop only between reads; sendCommand resets it to false.
     */
    private volatile boolean killSwitch = false;


    /**
     * stops reading the running task and kills it
     */
    @Override
    public void killOldProces() {
        // Raising the flag before destroying ends the read loop after its current read. On Java
        // below 9 the process is left running.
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
     * recieves batch script as file arguments
     */
    @Override
    public void sendCommand(File file) {
        // Runs on the calling thread and returns only when reading stops. The busy flag is cleared
        // even if the start fails with an I/O error.
        mainengine.set_busyWithCommand(true);
        killSwitch = false;
        //filename
        String batchname = file.getName();
        //get the directory of the file
        File directory = file.getParentFile();


        System.out.println("directory: " + directory.getAbsolutePath());
        System.out.println("batchname: " + batchname);
        //prepare command
        ProcessBuilder processBuilder = new ProcessBuilder();
        // cmd runs in the working directory set below, so the bare script name is found there
        // rather than in the caller's current directory.
        processBuilder.command("cmd", "/c", batchname);
        //set working dir
        processBuilder.directory(directory);
        processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);

        try {
            Process process = processBuilder.start();
            currentRunningProces = process;

            //if version < 9, you can not use the callback on exit
            if (Start.get_JavaVersion() >= 9) {
                try {
                    process.onExit().thenAccept(ph -> currentRunningProces = null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Output is piped by default here, so this stream carries the script's standard
            // output.
            InputStream inputStream = process.getInputStream();

            int data = 0;

            while ((data != -1) && (!killSwitch)) {
                data = inputStream.read();
                mainengine.put_receivedConsoleData(data);
            }
            inputStream.close();
            process.getOutputStream().close();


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

        //prepare command
        ProcessBuilder processBuilder = new ProcessBuilder();
        // cmd /c runs the string as one command line; for example "dir" returns the listing with
        // each line ending in a newline.
        processBuilder.command("cmd", "/c", command);
        processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);

        try {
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
            // On failure the output gathered so far, possibly empty, is returned.
            e.printStackTrace();
        }

        return sb.toString();
    }
}
