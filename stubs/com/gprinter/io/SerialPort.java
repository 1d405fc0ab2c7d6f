// Stand-in for the printer SDK's serial port (that SDK's I/O is outside code no registry serves): the
// device file opened for reading and writing. Java cannot set a device file's baud rate, so the line is first
// set to the chosen rate (raw, no echo) with coreutils' stty; if that fails the port does not open.
package com.gprinter.io;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort extends PortManager {

    private final String path;
    private final int baudrate;

    public SerialPort(String path, int baudrate) {
        this.path = path;
        this.baudrate = baudrate;
    }

    @Override
    public boolean openPort() {
        try {
            Process stty = new ProcessBuilder("stty", "-F", path, String.valueOf(baudrate), "raw", "-echo")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (stty.waitFor() != 0) {
                return false;
            }
            outputStream = new FileOutputStream(path);
            inputStream = new FileInputStream(path);
            return true;
        } catch (IOException | InterruptedException | RuntimeException e) {
            closePort();
            return false;
        }
    }
}
