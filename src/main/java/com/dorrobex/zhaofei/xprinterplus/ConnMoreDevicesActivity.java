package com.dorrobex.zhaofei.xprinterplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrobex.zhaofei.xprinterplus.DeviceConnFactoryManager.CONN_METHOD;

/**
 * The four printer slots: each is set to an interface, connected or disconnected here, and a
 * connected one is returned to the caller as int extra "id".
 */
public class ConnMoreDevicesActivity extends Activity {

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final int[] NAMES = {R.string.gprinter001, R.string.gprinter002, R.string.gprinter003, R.string.gprinter004};
    /** Request codes are the interface's position in str_interf_type. */
    private static final int BLUETOOTH = 0, WIFI = 1, USB = 2;

    /** The slot being set. */
    private int slot;
    private BaseAdapter rows;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0x09) {
                Bundle data = msg.getData();
                open(new DeviceConnFactoryManager.Build().setConnMethod(CONN_METHOD.WIFI)
                        .setIp(data.getString("Ip")).setPort(Integer.parseInt(data.getString("Port"))));
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    openUsb(device);
                }
                return;
            }
            switch (intent.getIntExtra(DeviceConnFactoryManager.STATE, -1)) {
                case DeviceConnFactoryManager.CONN_STATE_CONNECTING:
                    toast(R.string.str_conn_state_connecting);
                    break;
                case DeviceConnFactoryManager.CONN_STATE_CONNECTED:
                    toast(R.string.str_conn_state_connected);
                    break;
                case DeviceConnFactoryManager.CONN_STATE_FAILED:
                    toast(R.string.str_conn_fail);
                    break;
                case DeviceConnFactoryManager.CONN_STATE_DISCONNECT:
                    toast(R.string.str_conn_state_disconnect);
                    break;
            }
            rows.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connmoredivices);
        rows = new BaseAdapter() {
            @Override
            public int getCount() {
                return NAMES.length;
            }

            @Override
            public Object getItem(int position) {
                return DeviceConnFactoryManager.getDeviceConnFactoryManagers()[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.main_screen_list_item, parent, false);
                }
                DeviceConnFactoryManager m = (DeviceConnFactoryManager) getItem(position);
                ((TextView) view.findViewById(R.id.tvOperationItem)).setText(NAMES[position]);
                ((TextView) view.findViewById(R.id.tvInfo)).setText(m == null ? getString(R.string.init_port_info) : info(m));
                Button button = view.findViewById(R.id.btTestConnect);
                button.setText(m != null && m.getConnState() ? R.string.disconnect : R.string.connect);
                button.setOnClickListener(v -> connectOrDisconnect(position));
                return view;
            }
        };
        ListView list = findViewById(R.id.lv_printer_lists);
        list.setAdapter(rows);
        list.setOnItemClickListener((parent, view, position, id) -> {
            DeviceConnFactoryManager m = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[position];
            if (m != null && m.getConnState()) {
                toast(R.string.str_select_printer_id);
                setResult(RESULT_OK, new Intent().putExtra("id", position));
                finish();
            } else {
                offerInterfaces(position);
            }
        });
        IntentFilter filter = new IntentFilter(DeviceConnFactoryManager.ACTION_CONN_STATE);
        filter.addAction(ACTION_USB_PERMISSION);
        registerReceiver(receiver, filter);
    }

    private static String info(DeviceConnFactoryManager m) {
        switch (m.getConnMethod()) {
            case BLUETOOTH:
                return m.getMacAddress();
            case WIFI:
                return m.getIp() + ":" + m.getPort();
            case USB:
                return m.usbDevice().getDeviceName();
            default:
                return m.getSerialPortPath() + " " + m.getBaudrate();
        }
    }

    private void connectOrDisconnect(int position) {
        DeviceConnFactoryManager m = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[position];
        if (m == null) {
            offerInterfaces(position);
        } else if (m.getConnState()) {
            m.closePort(position);
        } else if (m.mPort == null) {
            ThreadPool.getInstantiation().addSerialTask(m::openPort);
        }
    }

    private void offerInterfaces(int position) {
        slot = position;
        new AlertDialog.Builder(this).setItems(R.array.str_interf_type, (dialog, which) -> {
            if (which == WIFI) {
                configureWifi();
            } else {
                Class<?> screen = which == BLUETOOTH ? BluetoothDeviceList.class : which == USB ? UsbDeviceList.class : SerialPortList.class;
                startActivityForResult(new Intent(this, screen), which);
            }
        }).show();
    }

    private void configureWifi() {
        View view = getLayoutInflater().inflate(R.layout.dialog_wifi_config, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        final EditText ip = view.findViewById(R.id.et_wifi_ip);
        final EditText port = view.findViewById(R.id.et_wifi_port);
        view.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            String strIp = ip.getText().toString().trim();
            String strPort = port.getText().toString().trim();
            if (strIp.isEmpty()) {
                toast(R.string.str_wifi_ip);
            } else if (!strPort.matches("\\d{1,5}")) {
                toast(R.string.str_wifi_port);
            } else {
                Message msg = handler.obtainMessage(0x09);
                Bundle data = new Bundle();
                data.putString("Ip", strIp);
                data.putString("Port", strPort);
                msg.setData(data);
                msg.sendToTarget();
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == BLUETOOTH) {
            open(new DeviceConnFactoryManager.Build().setConnMethod(CONN_METHOD.BLUETOOTH).setMacAddress(data.getStringExtra("address")));
        } else if (requestCode == USB) {
            UsbDevice device = Utils.getUsbDeviceFromName(this, data.getStringExtra("usb_name"));
            UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
            if (device == null) {
                toast(R.string.none_usb_device);
            } else if (usbManager.hasPermission(device)) {
                openUsb(device);
            } else {
                usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0));
            }
        } else {
            open(new DeviceConnFactoryManager.Build().setConnMethod(CONN_METHOD.SERIAL_PORT)
                    .setSerialPort(data.getStringExtra("SerialPortPath")).setBaudrate(data.getIntExtra("SerialPortBaudrate", 0)));
        }
    }

    private void openUsb(UsbDevice device) {
        open(new DeviceConnFactoryManager.Build().setConnMethod(CONN_METHOD.USB).setUsbDevice(device));
    }

    /** Builds the slot's manager in place of the old one, whose port is closed, and opens it on the pool. */
    private void open(DeviceConnFactoryManager.Build build) {
        DeviceConnFactoryManager old = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[slot];
        if (old != null && old.mPort != null) {
            old.closePort(slot);
        }
        DeviceConnFactoryManager m = build.setId(slot).setContext(getApplicationContext()).build();
        ThreadPool.getInstantiation().addSerialTask(m::openPort);
        rows.notifyDataSetChanged();
    }

    private void toast(int text) {
        Utils.toast(this, getString(text));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
    }
}
