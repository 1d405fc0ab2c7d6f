/*
 * Lets the user pick a serial device file and a baud rate, and returns them as the extras
 * "SerialPortPath" (a String) and "SerialPortBaudrate" (an int). The paths come from serialPaths,
 * which reads the kernel's tty driver table once in each onCreate. The rates come from the
 * baudrate string array. When no path is found, a toast is shown and confirming only finishes, so
 * the caller gets the default cancelled result.
 */
package com.dorrobex.zhaofei.xprinterplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Offers the system's serial device files and the baud rates, and returns the chosen pair. The
 * serial drivers are those of type "serial" in the drivers file; their device files are the files
 * whose names start with the driver's device-node name.
 */
public class SerialPortList extends Activity {

    /**
     * These are not final, so serialPaths scans whatever paths they hold at the moment it runs.
     */
    static String driversFile = "/proc/tty/drivers";
    static String devFolder = "/dev";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_serialport);
        // The list is built once, and the confirm listener reads the same list, so a device that
        // appears later is not offered until the screen is opened again.
        final ArrayList<String> paths = serialPaths();
        final Spinner path = findViewById(R.id.sp_serialport_path);
        path.setAdapter(new ArrayAdapter<>(this, R.layout.sp_tv_item, paths));
        final Spinner rate = findViewById(R.id.sp_baudrate);
        rate.setAdapter(ArrayAdapter.createFromResource(this, R.array.baudrate, R.layout.sp_tv_item));
        if (paths.isEmpty()) {
            Utils.toast(this, getString(R.string.str_no_serialport));
        }
        findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            if (!paths.isEmpty()) {
                setResult(RESULT_OK, new Intent()
                        .putExtra("SerialPortPath", (String) path.getSelectedItem())
                        .putExtra("SerialPortBaudrate", Integer.parseInt(rate.getSelectedItem().toString())));
            }
            finish();
        });
    }

    private static ArrayList<String> serialPaths() {
        ArrayList<String> paths = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(driversFile))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] cols = line.trim().split("\\s+");
                // A row is used only if it has at least five columns, a node path under /dev in
                // column 1, and "serial" as its last column. For example, "serial /dev/ttyS 4
                // 64-111 serial" passes, with node /dev/ttyS.
                if (cols.length < 5 || !cols[cols.length - 1].equals("serial") || !cols[1].startsWith("/dev/")) {
                    continue;
                }
                // substring(5) drops "/dev/", so the node is rebuilt under devFolder and keeps any
                // subfolder. For example, /dev/usb/ttyUSB gives the folder /dev/usb and the prefix
                // ttyUSB.
                File node = new File(devFolder, cols[1].substring(5));
                File[] files = node.getParentFile().listFiles();
                if (files == null) {
                    continue;
                }
                // Files sort by path string, so ttyS10 comes before ttyS2.
                Arrays.sort(files);
                for (File file : files) {
                    if (file.getName().startsWith(node.getName())) {
                        paths.add(file.getAbsolutePath());
                    }
                }
            }
        } catch (IOException e) {
            // no drivers file: no serial port
        }
        return paths;
    }
}
