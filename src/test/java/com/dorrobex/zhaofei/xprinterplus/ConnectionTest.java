package com.dorrobex.zhaofei.xprinterplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import standin.ThermalPrinter;

public class ConnectionTest extends ModuleTestBase {

    /**
     * connectBleByMacAddress fills slot 0 in these tests, as connectBluetooth asserts.
     */
    private DeviceConnFactoryManager slot0() {
        return DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0];
    }

    @Test
    public void connectBleByMacAddressConnectsAndReportsTheAddress() throws Exception {
        Script script = new Script();
        connectBluetooth(ThermalPrinter.Language.ESC, script);
        assertEquals(PrinterCommand.ESC, slot0().getCurrentPrinterCommand());
        JSONObject state = new JSONObject(module.jsmethod_getConnectState_sync(call(new Script(), "{}")).toString());
        // Only slot 0's flag is true.
        assertEquals("[true,false,false,false]", state.getJSONArray("state").toString());

        Script empty = new Script();
        // An empty macAddress is refused with an error, and the connection already open in slot 0
        // stays up.
        module.jsmethod_connectBleByMacAddress(call(empty, "{macAddress:''}"));
        assertEquals("macAddress is null", empty.nextText());
        assertTrue(slot0().getConnState());
    }

    @Test
    public void connectedReportCarriesTypeAndAddress() throws Exception {
        bluetoothPrinter(ThermalPrinter.Language.ESC);
        Script script = new Script();
        module.jsmethod_connectBleByMacAddress(call(script, "{macAddress:'" + MAC + "'}"));
        // The first answer is the "连接中" message, and the data comes with the second.
        script.next();
        JSONObject data = script.next().getJSONObject("ret").getJSONObject("data");
        assertEquals("BLUETOOTH", data.getString("type"));
        assertEquals(MAC, data.getString("macAddress"));
    }

    @Test
    public void disConnectClosesTheSlotAndRefusesWhenNothingIsConnected() throws Exception {
        Script connect = new Script();
        connectBluetooth(ThermalPrinter.Language.ESC, connect);
        Script script = new Script();
        module.jsmethod_disConnect(call(script, "{}"));
        assertEquals("true", script.nextText());
        // The disconnect is also reported on the script that made the connection.
        assertEquals("未连接", connect.nextText());
        assertFalse(slot0().getConnState());
        assertNull(slot0().mPort);

        module.jsmethod_disConnect(call(script, "{}"));
        // With no connection left, a second disConnect returns an error instead of "true".
        assertEquals("请先连接打印机", script.nextText());
    }

    @Test
    public void getPrinterStatusSendsTheQueryAndShowsTheAnswer() throws Exception {
        ThermalPrinter printer = connectBluetooth(ThermalPrinter.Language.ESC, new Script());
        printer.setCondition(ThermalPrinter.Condition.PAPER_OUT);
        // Language detection during the connect already sent the same status query, so only the
        // bytes sent after this count are searched.
        int sent = printer.received().length;
        Script script = new Script();
        module.jsmethod_getPrinterStatus(call(script, "{}"));
        assertEquals("true", script.nextText());
        // The answer arrives asynchronously and is shown as a toast built from the mode and the
        // printer's condition, so the test polls for the exact text.
        waitFor(() -> "打印机状态：小票模式 打印机缺纸".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(containsInOrder(java.util.Arrays.copyOfRange(printer.received(), sent, printer.received().length), bytes(0x10, 0x04, 0x02)));
    }

    /** Detection asks ESC, then TSC, then CPCL; a CPCL status byte is shown and also broadcast. */
    @Test
    public void aCpclPrinterIsFoundAfterTheOtherQueriesAndItsStatusIsShown() throws Exception {
        ThermalPrinter printer = connectBluetooth(ThermalPrinter.Language.CPCL, new Script());
        assertTrue(containsInOrder(printer.received(), bytes(0x10, 0x04, 0x02), bytes(0x1b, '!', '?'), bytes(0x1b, 0x68)));
        assertEquals(PrinterCommand.CPCL, slot0().getCurrentPrinterCommand());
        printer.setCondition(ThermalPrinter.Condition.COVER_OPEN);
        Script status = new Script();
        module.jsmethod_getPrinterStatus(call(status, "{}"));
        status.next();
        waitFor(() -> "打印机状态：面单模式 打印机开盖".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPrinterThatAnswersNoQueryFails() throws Exception {
        ShadowBluetoothDevice.reset();
        Script script = new Script();
        module.jsmethod_connectBleByMacAddress(call(script, "{macAddress:'" + MAC + "'}"));
        assertEquals("连接中", script.nextText());
        assertEquals("连接失败", script.nextText());
        assertNull(slot0().mPort);
        assertFalse(slot0().getConnState());
    }

    @Test
    public void aDroppedConnectionIsReportedLost() throws Exception {
        Script script = new Script();
        ThermalPrinter printer = connectBluetooth(ThermalPrinter.Language.ESC, script);
        printer.disconnect();
        assertEquals("未连接", script.nextText());
        assertFalse(slot0().getConnState());
    }

    @Test
    public void continuityPrintCountsDownAsEachReceiptIsAnswered() throws Exception {
        connectBluetooth(ThermalPrinter.Language.ESC, new Script());
        Script refused = new Script();
        // A count of 0 is refused with an error.
        module.jsmethod_continuityPrintStart(call(refused, "{counts:0}"));
        assertEquals("连续打印的数目counts为空", refused.nextText());

        Script loop = new Script();
        module.jsmethod_continuityPrintStart(call(loop, "{counts:3}"));
        // Each countdown answer waits for the previous receipt. With counts 3, the answers are 2
        // at the start, then 1 and 0, each after a print, so three receipts are printed in all.
        for (int left = 2; left >= 0; left--) {
            assertEquals(left, loop.next().getJSONObject("ret").getInt("counts"));
            Script print = new Script();
            module.jsmethod_printReceipt(call(print, "{rows:[{lineType:'text',data:'a'}]}"));
            assertEquals("true", print.nextText());
        }
        waitFor(() -> "连续打印 3".equals(ShadowToast.getTextOfLatestToast()));
        // The pause gives any further countdown callback time to appear before the test checks
        // that none came.
        Thread.sleep(1500);
        assertTrue(loop.isEmpty());
        // No thread with the continuity timer's name prefix may still be alive after the loop
        // ends.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("MainActivity_sendContinuity_Timer")));
    }

    @Test
    public void continuityPrintStopEndsTheLoop() throws Exception {
        connectBluetooth(ThermalPrinter.Language.ESC, new Script());
        Script loop = new Script();
        module.jsmethod_continuityPrintStart(call(loop, "{counts:5}"));
        // With counts 5, the first answer arrives at once and reports 4.
        assertEquals(4, loop.next().getJSONObject("ret").getInt("counts"));
        Script stop = new Script();
        module.jsmethod_continuityPrintStop(call(stop, "{}"));
        assertEquals("true", stop.nextText());
        Script print = new Script();
        // After the stop, a printed receipt must not bring a new countdown answer.
        module.jsmethod_printReceipt(call(print, "{rows:[]}"));
        print.next();
        Thread.sleep(1500);
        assertTrue(loop.isEmpty());
    }

    @Test
    public void onCleanClosesEveryPort() throws Exception {
        connectBluetooth(ThermalPrinter.Language.ESC, new Script());
        // onClean drops the port and the connected flag of slot 0.
        module.onClean();
        assertNull(slot0().mPort);
        assertFalse(slot0().getConnState());
    }
}
