// Stand-in for the printer SDK's TCP port (that SDK's I/O is outside code no registry serves): a socket
// to the printer's IP and port, opened with a connect time-out.
package com.gprinter.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class EthernetPort extends PortManager {

    private static final int CONNECT_TIMEOUT = 4000;

    private final String ip;
    private final int port;

    public EthernetPort(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public boolean openPort() {
        try {
            Socket tcpSocket = new Socket();
            socket = tcpSocket;
            tcpSocket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            inputStream = tcpSocket.getInputStream();
            outputStream = tcpSocket.getOutputStream();
            return true;
        } catch (IOException | RuntimeException e) {
            closePort();
            return false;
        }
    }
}
