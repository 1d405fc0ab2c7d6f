package com.dorrobex.zhaofei.xprinterplus;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Utils {

    /** Shows the text on the main thread, whichever thread calls. */
    public static void toast(final Context context, final String text) {
        // Toast must be made on a looper thread, so posting to the main looper lets worker threads
        // call this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** The attached USB device of that name, or null when none is attached under it. */
    public static UsbDevice getUsbDeviceFromName(Context context, String usbName) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // A device unplugged since it was picked is no longer a key here.
        return usbManager.getDeviceList().get(usbName);
    }
}
