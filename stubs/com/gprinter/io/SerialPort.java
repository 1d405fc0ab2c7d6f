// Stand-in for the printer SDK's serial port (that SDK's I/O is outside code no registry serves): the
// device file opened for reading and writing. Java cannot set a device file's baud rate: the line must already
// run at the rate chosen.
package com.gprinter.io;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort extends PortManager {

    private final String path;

    public SerialPort(String path) {
        this.path = path;
    }

    @Override
    public boolean openPort() {
        try {
            outputStream = new FileOutputStream(path);
            inputStream = new FileInputStream(path);
            return true;
        } catch (IOException | RuntimeException e) {
            closePort();
            return false;
        }
    }
}
