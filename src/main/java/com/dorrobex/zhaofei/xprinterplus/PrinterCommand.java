package com.dorrobex.zhaofei.xprinterplus;

/**
 * The command language a connected printer speaks: receipts (ESC/POS), labels (TSPL) or waybills
 * (CPCL). DeviceConnFactoryManager asks in this order when it connects.
 */
public enum PrinterCommand {
    /**
     * Tests refer to these constants by name, so renaming one breaks them.
     */
    ESC, TSC, CPCL
}
