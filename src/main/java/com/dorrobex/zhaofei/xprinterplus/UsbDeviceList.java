/*
 * Shows the keys of UsbManager's device map, which are the device names, as list rows. Tapping a
 * row sends back that row's name under "usb_name" with RESULT_OK and finishes. When the map is
 * empty, a placeholder string row is added to the adapter.
 */
package com.dorrobex.zhaofei.xprinterplus;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/** Lists the attached USB devices by name and returns the picked one's name. */
public class UsbDeviceList extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_usb_list);
        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
        // The names are copied once, so a device attached or removed later does not show, and a
        // tapped position indexes this copy.
        final ArrayList<String> names = new ArrayList<>(usbManager.getDeviceList().keySet());
        ArrayAdapter<String> rows = new ArrayAdapter<>(this, R.layout.usb_device_name_item, names);
        if (names.isEmpty()) {
            rows.add(getString(R.string.none_usb_device));
        }
        ListView list = findViewById(R.id.lvUsbDevices);
        list.setAdapter(rows);
        final boolean none = names.isEmpty();
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (!none) {
                setResult(RESULT_OK, new Intent().putExtra("usb_name", names.get(position)));
                finish();
            }
        });
    }
}
