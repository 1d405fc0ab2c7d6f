package com.dorrobex.zhaofei.xprinterplus;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/** Lists the paired Bluetooth devices, scans for more, and returns the picked one's address. */
public class BluetoothDeviceList extends Activity {

    private static final int REQUEST_ENABLE = 1;

    private BluetoothAdapter adapter;
    private ArrayAdapter<String> rows;
    private Button scan;
    private boolean found;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                add(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else {
                scan.setText(R.string.scan);
                scan.setEnabled(true);
                if (!found) {
                    Utils.toast(BluetoothDeviceList.this, getString(R.string.none_bluetooth_device_found));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            finish();
            return;
        }
        setContentView(R.layout.dialog_bluetooth_list);
        rows = new ArrayAdapter<>(this, R.layout.bluetooth_device_name_item);
        ListView list = findViewById(R.id.lvPairedDevices);
        list.setAdapter(rows);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String row = rows.getItem(position);
            int n = row.lastIndexOf('\n');
            if (n >= 0) {
                setResult(RESULT_OK, new Intent().putExtra("address", row.substring(n + 1)));
                finish();
            }
        });
        scan = findViewById(R.id.btBluetoothScan);
        scan.setOnClickListener(v -> {
            adapter.cancelDiscovery();
            found = false;
            scan.setText(R.string.scaning);
            scan.setEnabled(false);
            adapter.startDiscovery();
        });
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, filter);
        if (adapter.isEnabled()) {
            listPaired();
        } else {
            Utils.toast(this, getString(R.string.bluetooth_is_not_enabled));
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE);
        }
    }

    private void listPaired() {
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            add(device);
        }
        if (rows.isEmpty()) {
            rows.add(getString(R.string.none_paired));
        }
    }

    /** Adds a device not listed yet, in place of the "none" row. */
    private void add(BluetoothDevice device) {
        found = true;
        String address = device.getAddress();
        for (int i = 0; i < rows.getCount(); i++) {
            String row = rows.getItem(i);
            if (row.indexOf('\n') < 0) {
                rows.remove(row);
                i--;
            } else if (row.endsWith(address)) {
                return;
            }
        }
        String name = device.getName();
        rows.add((name == null ? "" : name) + "\n" + address);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE) {
            if (resultCode == RESULT_OK) {
                listPaired();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.cancelDiscovery();
            unregisterReceiver(receiver);
        }
    }
}
