// Stand-in for the printer SDK's port base type (that SDK's I/O is outside code no registry serves):
// open, write, read and close a connection to the printer. Stream-based ports set the two streams.
package com.gprinter.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class PortManager {

    protected InputStream inputStream;
    protected OutputStream outputStream;
    /** The socket behind the streams, if any; closed with them. */
    protected Closeable socket;

    public abstract boolean openPort();

    public void writeDataImmediately(byte[] data) throws IOException {
        OutputStream out = outputStream;
        if (out == null) {
            throw new IOException("port is closed");
        }
        out.write(data);
        out.flush();
    }

    /** Blocks until the printer sends something; -1 once the connection has ended. */
    public int readData(byte[] bytes) throws IOException {
        InputStream in = inputStream;
        if (in == null) {
            return -1;
        }
        return in.read(bytes);
    }

    public boolean closePort() {
        closeQuietly(inputStream);
        closeQuietly(outputStream);
        closeQuietly(socket);
        inputStream = null;
        outputStream = null;
        socket = null;
        return true;
    }

    protected static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
