package com.dorrobex.zhaofei.xprinterplus;

public class ConnMoreDevicesActivity extends android.app.Activity {
}
