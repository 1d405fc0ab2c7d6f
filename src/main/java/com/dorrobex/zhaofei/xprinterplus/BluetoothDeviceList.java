package com.dorrobex.zhaofei.xprinterplus;

public class BluetoothDeviceList extends android.app.Activity {
}
