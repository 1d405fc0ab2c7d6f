// Stand-in for the printer SDK's USB port (that SDK's I/O is outside code no registry serves): opens
// the device, claims its printer interface, sends on the bulk-out endpoint and reads on the bulk-in one.
package com.gprinter.io;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbPort extends PortManager {

    private static final int TIMEOUT = 5000;
    private static final int CHUNK = 16384;

    private final Context context;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;
    private UsbRequest inRequest;

    public UsbPort(Context context, UsbDevice device) {
        this.context = context;
        this.device = device;
    }

    @Override
    public boolean openPort() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbEndpoint inEndpoint = null;
        for (int i = 0; i < device.getInterfaceCount() && (outEndpoint == null || inEndpoint == null); i++) {
            UsbInterface candidate = device.getInterface(i);
            if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                continue;
            }
            usbInterface = candidate;
            outEndpoint = null;
            inEndpoint = null;
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint endpoint = candidate.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    outEndpoint = endpoint;
                } else {
                    inEndpoint = endpoint;
                }
            }
        }
        if (outEndpoint == null || inEndpoint == null) {
            return false;
        }
        connection = usbManager.openDevice(device);
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            closePort();
            return false;
        }
        inRequest = new UsbRequest();
        if (!inRequest.initialize(connection, inEndpoint)) {
            closePort();
            return false;
        }
        return true;
    }

    @Override
    public void writeDataImmediately(byte[] data) throws IOException {
        UsbDeviceConnection conn = connection;
        for (int offset = 0; offset < data.length; offset += CHUNK) {
            int length = Math.min(CHUNK, data.length - offset);
            if (conn == null || conn.bulkTransfer(outEndpoint, data, offset, length, TIMEOUT) < 0) {
                throw new IOException("USB write failed");
            }
        }
    }

    /** One byte a request: the printer's answers are single status bytes. */
    @Override
    public int readData(byte[] bytes) {
        UsbRequest request = inRequest;
        UsbDeviceConnection conn = connection;
        if (request == null || conn == null) {
            return -1;
        }
        ByteBuffer buffer = ByteBuffer.allocate(1);
        if (!request.queue(buffer) || conn.requestWait() != request) {
            return -1;
        }
        bytes[0] = buffer.get(0);
        return 1;
    }

    @Override
    public boolean closePort() {
        if (inRequest != null) {
            inRequest.close();
            inRequest = null;
        }
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
            connection = null;
        }
        return true;
    }
}
