package com.dorrobex.zhaofei.xprinterplus;

public class UsbDeviceList extends android.app.Activity {
}
