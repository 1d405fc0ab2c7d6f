package com.dorrobex.zhaofei.xprinterplus;

public class SerialPortList extends android.app.Activity {
}
