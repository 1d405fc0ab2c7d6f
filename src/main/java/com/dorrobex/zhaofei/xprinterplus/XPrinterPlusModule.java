/*
 * Connects script calls to printers kept in the slot array of DeviceConnFactoryManager and turns
 * JSON rows into ESC, TSC or CPCL command buffers. Connect methods either build a slot directly or
 * open a picker screen whose result arrives in onActivityResult. Print and query methods pick a
 * slot index xh, which falls back to the shared id, check that the slot is connected, and queue
 * their work on ThreadPool. Connection progress reaches script through the broadcast receiver,
 * which replies on the stored moduleConnectContext, while mHandler handles disconnects and WiFi
 * check results. Continuous printing alternates between sendContinuityPrint and the printer-state
 * broadcast, which share counts, printcount and continuityprint.
 */
package com.dorrobex.zhaofei.xprinterplus;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Spinner;

import com.gprinter.command.CpclCommand;
import com.gprinter.command.EscCommand;
import com.gprinter.command.FactoryCommand;
import com.gprinter.command.LabelCommand;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.Vector;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XPrinterPlusModule extends UZModule {

    /**
     * Log tag used by the receiver and the handler for USB permission, lost-connection and WiFi
     * check messages.
     */
    private static final String TAG = XPrinterPlusModule.class.getSimpleName();

    /**
     * Action of the broadcast PendingIntent handed to UsbManager.requestPermission. The receiver's
     * answer to it carries the device and the granted flag, and a grant leads on to usbConn.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Action whose arrival drives the continuous-print loop. Each one counts a finished step while
     * continuityprint is set and, while counts is not zero, queues the next step through
     * sendContinuityPrint.
     */
    private static final String ACTION_QUERY_PRINTER_STATE = "action_query_printer_state";
    /**
     * Action carrying a connection state and a slot id under DeviceConnFactoryManager.STATE and
     * DEVICE_ID. The receiver turns each one into a progress reply on moduleConnectContext.
     */
    private static final String ACTION_CONN_STATE = "action_connect_state";

    /**
     * Set once in the constructor and cleared in onClean. The USB branch of onActivityResult reads
     * it to check for permission and, when permission is missing, to request it.
     */
    private UsbManager usbManager;
    /**
     * Built only in the USB branch of onActivityResult when the chosen device lacks permission,
     * and passed to UsbManager.requestPermission so that the user's answer comes back as
     * ACTION_USB_PERMISSION.
     */
    private PendingIntent mPermissionIntent;

    /**
     * Holds the last value from ThreadPool.getInstantiation(). Most paths fetch it again just
     * before queueing, and onClean stops it if it has been set. Tasks queued through addSerialTask
     * here include port opens, print sends, mode switches and the continuity steps.
     */
    private ThreadPool threadPool;
    /**
     * Request code for the multi-device screen, 0x11 (17). It differs from the codes 1, 2 and 6
     * used by the single-connection pickers, so onActivityResult can tell the screens apart.
     */
    private static final int CONN_MOST_DEVICES    = 0x11;
    /**
     * Message code posted to mHandler to close the current slot's port. A USB detach of the slot's
     * own device posts it, and so does a WiFi check failure.
     */
    private static final int CONN_STATE_DISCONN   = 0x007;

    // 状态查询命令（ESC）
    private byte[] esc = new byte[]{0x10, 0x04, 0x02};
    // 标签状态查询命令（TSC）
    private byte[] tsc = new byte[]{0x1b, '!', '?'};
    // 面单状态查询命令（CPCL）
    private byte[] cpcl = new byte[]{0x1b, 0x68};
    /**
     * Index of the slot that connect, disconnect and continuity methods use, and that print
     * methods fall back to when the caller gives no xh. It starts at 0 and changes only when the
     * multi-device screen returns an id.
     */
    private int id = 0x000;
    private Spinner mode_sp;
    private EditText etPrintCounts;
    /**
     * WiFi link checker started from getConnDeviceInfo for a WIFI slot and given mHandler for its
     * reports. It is cancelled when it is replaced, after a failure report and in onClean.
     */
    private CheckWifiConnThread checkWifiConnThread;

    /**
     * Remaining continuous prints. continuityPrintStart sets it, each delayed step lowers it by
     * one, and continuityPrintStop sets it to zero. The stop and the decrement both lock the
     * module, because the decrement runs on a timer thread.
     */
    private int counts = 0;
    /**
     * Number of printer-state broadcasts counted while continuityprint is set. It appears in a
     * toast after each one, and only continuityPrintStart resets it to 0.
     */
    private int printcount = 0;
    /**
     * True from continuityPrintStart until a printer-state broadcast finds counts at 0. While it
     * is false, state broadcasts no longer raise printcount.
     */
    private boolean continuityprint = false;

    /**
     * moduleConnectContext gets every connection reply, including those from later broadcasts, and
     * each connect call replaces it. continuityPrintContext gets one reply after each continuity
     * step.
     */
    private UZModuleContext moduleConnectContext,continuityPrintContext;

    /**
     * The receiver is registered as soon as the module exists, so USB and connection broadcasts
     * are heard before any connect call. onClean undoes that registration.
     */
    public XPrinterPlusModule(UZWebView webView) {
        super(webView);
        //获取系统管理USB设备的服务
        usbManager = (UsbManager) context().getSystemService(Context.USB_SERVICE);
        initBroadcast();
    }

    /**
     * One filter covers USB permission answers, USB attach and detach, printer-state queries and
     * connection states. It is called from the constructor and again each time the multi-device
     * screen returns, because jsmethod_connectDevices unregisters the receiver before opening that
     * screen.
     */
    private void initBroadcast() {
        // USB广播
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        //查询打印机状态的广播
        filter.addAction(ACTION_QUERY_PRINTER_STATE);
        //连接状态广播
        filter.addAction(ACTION_CONN_STATE);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // registerReceiver is called without a Handler, so onReceive runs on the main thread. The
        // USB grant branch therefore opens its port on that thread.
        context().registerReceiver(receiver, filter);
    }

    /**
     * Teardown when the module is released. The receiver is removed first so that no late
     * broadcast starts new work. The WiFi checker is cancelled next, then the ports of all slots
     * are closed, not just the current id, and the pool is stopped last.
     */
    @Override
    protected void onClean() {
        super.onClean();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as is the case while the multi-device screen is open. The exception is
        // swallowed so that the rest of the teardown still runs.
        try{
            context().unregisterReceiver(receiver);
        }catch (Exception e){}
        if (usbManager != null){
            usbManager = null;
        }
        if (checkWifiConnThread != null) {
            checkWifiConnThread.cancel();
        }
        //退出时断开连接
        DeviceConnFactoryManager.closeAllPort();
        // threadPool stays null if no method has fetched the pool yet, and the null check skips
        // the stop in that case.
        if (threadPool != null) {
            threadPool.stopThreadPool();
        }
    }

    /**
     * 打印机连接，连接多个设备
     */
    public void jsmethod_connectDevices(UZModuleContext moduleContext){
        // The result comes back in onActivityResult under CONN_MOST_DEVICES. That branch switches
        // id to the slot the screen returns and replies on this context.
        this.moduleConnectContext = moduleContext;
        // The receiver is taken off while the multi-device screen is open. It is registered again
        // when the screen returns, whatever its result.
        context().unregisterReceiver(receiver);
        Intent intent = new Intent(context(), ConnMoreDevicesActivity.class);
        startActivityForResult(intent, CONN_MOST_DEVICES);
    }

    /**
     * 蓝牙列表连接
     */
    public void jsmethod_connectBle(UZModuleContext moduleContext){
        // Request code 1. On RESULT_OK the chosen address arrives under "address", and
        // onActivityResult case 1 rebuilds slot id over Bluetooth with it.
        this.moduleConnectContext = moduleContext;
        Intent intent = new Intent(context(), BluetoothDeviceList.class);
        startActivityForResult(intent, 1);
    }

    /**
     * 根据蓝牙的macAddress,直接连接蓝牙
     */
    public void jsmethod_connectBleByMacAddress(UZModuleContext moduleContext){
        this.moduleConnectContext = moduleContext;
        String macAddress = moduleContext.optString("macAddress");
        // An empty or missing macAddress fails at once with a final error. No port is touched and
        // no task is queued.
        if(TextUtils.isEmpty(macAddress)){
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"msg","macAddress is null");
            moduleContext.error(ret,err,true);
        }else{
            // Any open port in the current slot is closed first, with its reader cancelled, so the
            // old link does not stay open beside the one built next.
            closeport();
            // The builder is given slot id, and the queued task below reads the manager back from
            // the array by that same index instead of keeping a reference from build().
            new DeviceConnFactoryManager.Build()
                    .setId(id)
                    .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                    .setMacAddress(macAddress)
                    .setContext(context())
                    .build();
            threadPool = ThreadPool.getInstantiation();
            // Opening is queued on the pool and this method sends no reply itself. Success or
            // failure reaches moduleConnectContext later through ACTION_CONN_STATE broadcasts.
            threadPool.addSerialTask(new Runnable() {
                @Override
                public void run() {
                    DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                }
            });
        }
    }
    /**
     * USB连接
     */
    public void jsmethod_connectUsb(UZModuleContext moduleContext){
        // Request code 2. The result carries "usb_name", and onActivityResult either connects at
        // once or first asks the user for USB permission.
        this.moduleConnectContext = moduleContext;
        Intent intent = new Intent(context(), UsbDeviceList.class);
        startActivityForResult(intent, 2);
    }

    /**
     * 串口连接
     */
    public void jsmethod_connectSerialPort(UZModuleContext moduleContext){
        // Request code 6. The result carries a baud rate and a device path, and a connect starts
        // only when both are present.
        this.moduleConnectContext = moduleContext;
        Intent intent = new Intent(context(), SerialPortList.class);
        startActivityForResult(intent, 6);
    }

    /**
     * 断开打印机连接
     */
    public void jsmethod_disConnect(UZModuleContext moduleContext){
        // Works only on the current id and ignores any xh. A connected slot is closed at once and
        // the reply is a final success. An empty or unconnected slot gets the connect-first error.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id);
            JSONObject ret = new JSONObject();
            setJSONObject(ret,"status",true);
            moduleContext.success(ret,true);
        } else {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"msg","请先连接打印机");
            moduleContext.error(ret,err,true);
        }
    }

    /**
     * 打印测试内容
     */
    public void jsmethod_printTest(final UZModuleContext moduleContext){
        // xh picks the slot and falls back to id. For example, xh 2 tests slot 2 even while id is
        // 0.
        final int xh = moduleContext.optInt("xh",id);
        threadPool = ThreadPool.getInstantiation();
        threadPool.addSerialTask(new Runnable() {
            @Override
            public void run() {
                // Unlike the other print methods, the connection is checked only inside the pool
                // task, so the connect-first error is also sent from the pool thread.
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].getConnState()) {
                    // A self-test page is sent for TSC and ESC slots only. A CPCL slot, or one
                    // with no command set, gets the wrong-command-set error.
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].getCurrentPrinterCommand() == PrinterCommand.TSC){
                        // sendByteDataImmediately writes the raw bytes from
                        // FactoryCommand.printSelfTest without going through a command builder.
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].sendByteDataImmediately(FactoryCommand.printSelfTest(FactoryCommand.printerMode.TSC));
                        JSONObject ret = new JSONObject();
                        setJSONObject(ret,"status",true);
                        moduleContext.success(ret,true);
                    } else if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].getCurrentPrinterCommand() == PrinterCommand.ESC){
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].sendByteDataImmediately(FactoryCommand.printSelfTest(FactoryCommand.printerMode.ESC));
                        JSONObject ret = new JSONObject();
                        setJSONObject(ret,"status",true);
                        moduleContext.success(ret,true);
                    } else {
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        setJSONObject(ret,"status",false);
                        setJSONObject(err,"msg","请选择正确的打印机指令");
                        moduleContext.error(ret,err,true);
                    }
                } else {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret,"status",false);
                    setJSONObject(err,"msg","请先连接打印机");
                    moduleContext.error(ret,err,true);
                }
            }
        });
    }

    /**
     * 查询打印机状态
     */
    public void jsmethod_getPrinterStatus(final UZModuleContext moduleContext){
        final int xh = moduleContext.optInt("xh",id);
        // The connection is checked before queueing, so a disconnected slot fails synchronously on
        // the calling thread and nothing is queued.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].getConnState()) {
            ThreadPool.getInstantiation().addSerialTask(new Runnable() {
                @Override
                public void run() {
                    // The query bytes sent match the slot's current command set. If none of the
                    // three sets is active, nothing is written, but the task still replies
                    // success.
                    if(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].getCurrentPrinterCommand() == PrinterCommand.ESC) {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].sendByteDataImmediately(esc);
                    } else if(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].getCurrentPrinterCommand() == PrinterCommand.TSC) {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].sendByteDataImmediately(tsc);
                    } else if(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].getCurrentPrinterCommand() == PrinterCommand.CPCL) {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].sendByteDataImmediately(cpcl);
                    }
                    // Success means only that the query bytes were handed to the send call. This
                    // method reads no printer answer.
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret,"status",true);
                    moduleContext.success(ret,true);
                }
            });
        } else {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"msg","请先连接打印机");
            moduleContext.error(ret,err,true);
        }
    }

    /**
     * 获取当前打印机的连接状态
     */
    public ModuleResult jsmethod_getConnectState_sync(UZModuleContext moduleContext){
        // Synchronous method, so the ModuleResult goes straight back to script. Four entries are
        // first filled with false, so slots that have no manager still appear in the array.
        JSONArray state = new JSONArray();
        for (int i = 0 ; i < 4; i++){
            try {
                state.put(i,false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Only slots 0 to 3 are reported. For example, managers in slots 0 and 2 with only slot 2
        // connected give [false,false,true,false].
        for(int i = 0; i < 4; i++) {
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[i] != null) {
                try {
                    state.put(i,DeviceConnFactoryManager.getDeviceConnFactoryManagers()[i].getConnState());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        JSONObject ret = new JSONObject();
        setJSONObject(ret,"status",true);
        setJSONObject(ret,"state",state);
        return new ModuleResult(ret);
    }

    /**
     * 设置打印机的打印模式
     */
    public void jsmethod_setPrinterCommandType(final UZModuleContext moduleContext){
        // commandType maps 0 to CPCL, 1 to TSC and 2 to ESC. A missing value counts as 0, so the
        // default request is a switch to CPCL.
        final int xh = moduleContext.optInt("xh",id);
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].getConnState()) {
            // bytes stays null for any commandType other than 0, 1 or 2, and the check after the
            // branches turns that into a "commandType设置错误" error.
            byte[] bytes = null;
            int commandType = moduleContext.optInt("commandType",0);
            // Asking for the mode that is already active is rejected before anything is sent, and
            // the method returns early.
            if (commandType == 0) {
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].getCurrentPrinterCommand() == PrinterCommand.CPCL) {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret,"status",false);
                    setJSONObject(err,"msg","打印机已处于面单模式，无需切换！");
                    moduleContext.error(ret,err,true);
                    return;
                } else {
                    bytes = FactoryCommand.changPrinterMode(FactoryCommand.printerMode.CPCL);
                }
            } else if (commandType == 1) {
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].getCurrentPrinterCommand() == PrinterCommand.TSC) {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret,"status",false);
                    setJSONObject(err,"msg","打印机已处于标签模式，无需切换！");
                    moduleContext.error(ret,err,true);
                    return;
                } else {
                    bytes = FactoryCommand.changPrinterMode(FactoryCommand.printerMode.TSC);
                }
            } else if (commandType == 2) {
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].getCurrentPrinterCommand() == PrinterCommand.ESC) {
                    JSONObject ret = new JSONObject();
                    JSONObject err = new JSONObject();
                    setJSONObject(ret,"status",false);
                    setJSONObject(err,"msg","打印机已处于票据模式，无需切换！");
                    moduleContext.error(ret,err,true);
                    return;
                } else {
                    bytes = FactoryCommand.changPrinterMode(FactoryCommand.printerMode.ESC);
                }
            }
            if (bytes == null) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"msg","commandType设置错误");
                moduleContext.error(ret,err,true);
            } else {
                // The switch bytes are written and the port is then closed in the same task, and
                // only after that does the caller get success. For example, commandType 1 on an
                // ESC slot sends the TSC switch, closes slot xh and replies with status true.
                threadPool = ThreadPool.getInstantiation();
                final byte[] finalBytes = bytes;
                threadPool.addSerialTask(new Runnable() {
                    @Override
                    public void run() {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].sendByteDataImmediately(finalBytes);
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].closePort(xh);
                        JSONObject ret = new JSONObject();
                        setJSONObject(ret,"status",true);
                        moduleContext.success(ret,true);
                    }
                });
            }
        } else {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"msg","请先连接打印机");
            moduleContext.error(ret,err,true);
        }
    }

    /**
     * 小票打印(ESC模式)
     */
    public void jsmethod_printReceipt(final UZModuleContext moduleContext){
        // The connection is checked before queueing and the command set only inside the task. A
        // disconnected slot therefore fails on the calling thread, while a wrong mode fails on the
        // pool thread.
        final int xh = moduleContext.optInt("xh",id);
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].getConnState()) {
            threadPool = ThreadPool.getInstantiation();
            threadPool.addSerialTask(new Runnable() {
                @Override
                public void run() {
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].getCurrentPrinterCommand() == PrinterCommand.ESC) {
                        // Each element of rows is an object with a lineType and, for most types, a
                        // data value. Rows are appended to one EscCommand buffer in array order,
                        // and lineTypes that match no branch add nothing.
                        JSONArray rows = moduleContext.optJSONArray("rows");
                        if (rows == null) {
                            JSONObject ret = new JSONObject();
                            JSONObject err = new JSONObject();
                            setJSONObject(ret,"status",false);
                            setJSONObject(err,"msg","打印内容不能为空");
                            moduleContext.error(ret,err,true);
                        } else {
                            // This local esc hides the status-query field of the same name inside
                            // the task, so every append here goes to the builder.
                            EscCommand esc = new EscCommand();
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject row = rows.optJSONObject(i);
                                String lineType = row.optString("lineType");
                                if ("lines".equals(lineType)) {
                                    // The line count is cast to a byte, which keeps only its low 8
                                    // bits. For example, 5 stays 5 and 300 becomes 44.
                                    int data = row.optInt("data",0);
                                    esc.addPrintAndFeedLines((byte)data);
                                } else if ("style".equals(lineType)) {
                                    // data is a positional array of font, bold, underline, double
                                    // height and double width. Entries after index 4 are ignored
                                    // and missing ones count as 0. For example, [1,1] selects
                                    // FONTB with bold on and the other three off.
                                    JSONArray data = row.optJSONArray("data");
                                    EscCommand.FONT fonttype = EscCommand.FONT.FONTA;
                                    EscCommand.ENABLE bold = EscCommand.ENABLE.OFF;
                                    EscCommand.ENABLE underline = EscCommand.ENABLE.OFF;
                                    EscCommand.ENABLE doubleHeight = EscCommand.ENABLE.OFF;
                                    EscCommand.ENABLE doubleWidth = EscCommand.ENABLE.OFF;
                                    int font = 0, boldtemp = 0, underlinetemp = 0, doubleHeighttemp = 0, doubleWidthtemp = 0;
                                    // With no data array every option keeps its FONTA or OFF
                                    // default, and a mode command with those defaults is still
                                    // appended.
                                    if (data != null) {
                                        for (int j = 0; j < data.length(); j++) {
                                            if (j == 0) {
                                                font = data.optInt(j,0);
                                            } else if (j == 1) {
                                                boldtemp = data.optInt(j,0);
                                            } else if (j == 2) {
                                                underlinetemp = data.optInt(j,0);
                                            } else if (j == 3) {
                                                doubleHeighttemp = data.optInt(j,0);
                                            } else if (j == 4) {
                                                doubleWidthtemp = data.optInt(j,0);
                                            }
                                        }
                                        // Any nonzero value turns an option on. Font 0 selects
                                        // FONTA and any other number selects FONTB.
                                        fonttype = font == 0 ? EscCommand.FONT.FONTA : EscCommand.FONT.FONTB;
                                        bold = (boldtemp == 0) ? EscCommand.ENABLE.OFF : EscCommand.ENABLE.ON;
                                        underline = (underlinetemp == 0) ? EscCommand.ENABLE.OFF : EscCommand.ENABLE.ON;
                                        doubleHeight = (doubleHeighttemp == 0) ? EscCommand.ENABLE.OFF : EscCommand.ENABLE.ON;
                                        doubleWidth = (doubleWidthtemp == 0) ? EscCommand.ENABLE.OFF : EscCommand.ENABLE.ON;
                                    }
                                    esc.addSelectPrintModes(fonttype, bold, underline, doubleHeight, doubleWidth);
                                } else if ("align".equals(lineType)) {
                                    // Any value other than "left" or "right", including a
                                    // misspelling or a missing key, centres the text.
                                    String data = row.optString("data","center");
                                    EscCommand.JUSTIFICATION align = EscCommand.JUSTIFICATION.CENTER;
                                    if ("left".equals(data)) {
                                        align = EscCommand.JUSTIFICATION.LEFT;
                                    } else if ("right".equals(data)) {
                                        align = EscCommand.JUSTIFICATION.RIGHT;
                                    } else  {
                                        align = EscCommand.JUSTIFICATION.CENTER;
                                    }
                                    esc.addSelectJustification(align);
                                } else if ("text".equals(lineType)) {
                                    String data = row.optString("data","");
                                    esc.addText(data);
                                } else if ("lineFeed".equals(lineType)) {
                                    esc.addPrintAndLineFeed();
                                } else if ("image".equals(lineType)) {
                                    String data = row.optString("data");
                                    // The script path goes through makeRealPath before the image
                                    // is loaded. If no bitmap can be loaded, the row is skipped
                                    // without an error, and the bitmap's own width is passed when
                                    // one loads.
                                    Bitmap bitmap = UZUtility.getLocalImage(makeRealPath(data));
                                    if (bitmap != null) {
                                        esc.addRastBitImage(bitmap, bitmap.getWidth(), 0);
                                    }
                                } else if ("barcodePosition".equals(lineType)) {
                                    // Values are matched exactly. Unrecognised strings keep BELOW,
                                    // the same as the default.
                                    String data = row.optString("data","below");
                                    EscCommand.HRI_POSITION position = EscCommand.HRI_POSITION.BELOW;
                                    if ("above".equals(data)) {
                                        position = EscCommand.HRI_POSITION.ABOVE;
                                    } else if ("aboveAndBelow".equals(data)) {
                                        position = EscCommand.HRI_POSITION.ABOVE_AND_BELOW;
                                    } else if ("noPrint".equals(data)) {
                                        position = EscCommand.HRI_POSITION.NO_PRINT;
                                    } else if ("below".equals(data)) {
                                        position = EscCommand.HRI_POSITION.BELOW;
                                    }
                                    esc.addSelectPrintingPositionForHRICharacters(position);
                                } else if ("barcodeHeight".equals(lineType)) {
                                    // Height defaults to 60 and, in the next branch, width to 1.
                                    // Both are cast to a byte in the same way as the line count.
                                    int data = row.optInt("data",60);
                                    esc.addSetBarcodeHeight((byte)data);
                                } else if ("barcodeWidth".equals(lineType)) {
                                    int data = row.optInt("data",1);
                                    esc.addSetBarcodeWidth((byte)data);
                                } else if ("code128".equals(lineType)) {
                                    String data = row.optString("data","");
                                    // genCode128 converts the plain text first, and addCODE128
                                    // then appends the converted data.
                                    esc.addCODE128(esc.genCode128(data));
                                } else if ("levelForQRCode".equals(lineType)) {
                                    // Defaults are 0x31 for the level here and 3 for the module
                                    // size in the next branch. Both are cast to a byte before they
                                    // are appended.
                                    int data = row.optInt("data",0x31);
                                    esc.addSelectErrorCorrectionLevelForQRCode((byte)data);
                                } else if ("moduleForQRCode".equals(lineType)) {
                                    int data = row.optInt("data",3);
                                    esc.addSelectSizeOfModuleForQRCode((byte)data);
                                } else if ("qrcode".equals(lineType)) {
                                    // Each qrcode row appends both the store command and the print
                                    // command. Level and module rows placed earlier in rows are
                                    // therefore appended ahead of both.
                                    String data = row.optString("data","");
                                    esc.addStoreQRCodeData(data);//设置二维码内容
                                    esc.addPrintQRCode();// 打印二维码
                                } else if ("openBox".equals(lineType)) {
                                    // openBox appends a pulse with fixed arguments F5, 255 and
                                    // 255. ImmediatelyOpenBox uses the real-time variant with F2
                                    // and 8.
                                    esc.addGeneratePlus(LabelCommand.FOOT.F5, (byte) 255,(byte) 255);
                                } else if ("ImmediatelyOpenBox".equals(lineType)) {
                                    esc.addGeneratePluseAtRealtime(LabelCommand.FOOT.F2,(byte)8);
                                } else if ("cutPaper".equals(lineType)) {
                                    esc.addCutPaper();
                                }
                            }
                            // Appended after every row, so these bytes go out in the same send as
                            // the job and come last in it.
                            esc.addUserCommand(new byte[]{0x1d,0x72,0x01});  // 追加状态查询指令
                            Vector<Byte> datas = esc.getCommand(); // 获取待发送数据
                            // The whole job is sent in one call. A false result is reported as
                            // "打印机异常断开", an unexpected disconnect, with a final error.
                            boolean sent = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].sendDataImmediately(datas);
                            if (sent) {
                                JSONObject ret = new JSONObject();
                                setJSONObject(ret,"status",true);
                                moduleContext.success(ret,true);
                            } else {
                                JSONObject ret = new JSONObject();
                                JSONObject err = new JSONObject();
                                setJSONObject(ret,"status",false);
                                setJSONObject(err,"msg","打印机异常断开");
                                moduleContext.error(ret,err,true);
                            }
                        }
                    } else {
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        setJSONObject(ret,"status",false);
                        setJSONObject(err,"msg","请选择正确的打印机指令");
                        moduleContext.error(ret,err,true);
                    }
                }
            });
        } else {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"msg","请先连接打印机");
            moduleContext.error(ret,err,true);
        }
    }

    /**
     * 标签打印(TSC模式)
     */
    public void jsmethod_printLabel(final UZModuleContext moduleContext){
        // Same slot selection and connection check as printReceipt, but the task requires the TSC
        // command set.
        final int xh = moduleContext.optInt("xh",id);
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].getConnState()) {
            threadPool = ThreadPool.getInstantiation();
            threadPool.addSerialTask(new Runnable() {
                @Override
                public void run() {
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].getCurrentPrinterCommand() == PrinterCommand.TSC) {
                        // openBox defaults to true, so a cash-drawer command is appended to each
                        // label job unless the caller passes false.
                        JSONArray rows = moduleContext.optJSONArray("rows");
                        boolean openBox = moduleContext.optBoolean("openBox",true);
                        if (rows == null) {
                            JSONObject ret = new JSONObject();
                            JSONObject err = new JSONObject();
                            setJSONObject(ret,"status",false);
                            setJSONObject(err,"msg","打印内容不能为空");
                            moduleContext.error(ret,err,true);
                        } else {
                            // Rows are appended to one LabelCommand in order. Size, gap,
                            // direction, reference and cls rows are all optional, and lineTypes
                            // that match no branch are skipped.
                            LabelCommand labelCommand = new LabelCommand();
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject row = rows.optJSONObject(i);
                                String lineType = row.optString("lineType");
                                if ("size".equals(lineType)) {
                                    // Width and height default to 80 by 72 when they are missing
                                    // from the row.
                                    int width = row.optInt("width",80);
                                    int height = row.optInt("height",72);
                                    labelCommand.addSize(width, height);
                                } else if ("gap".equals(lineType)) {
                                    int data = row.optInt("data",0);
                                    labelCommand.addGap(data);
                                } else if ("direction".equals(lineType)) {
                                    // Any direction other than "forward" keeps BACKWARD, and any
                                    // mirror value other than "mirror" keeps NORMAL.
                                    String directionName = row.optString("direction","backward");
                                    String mirrorName = row.optString("mirror","normal");
                                    LabelCommand.DIRECTION direction = LabelCommand.DIRECTION.BACKWARD;
                                    if ("forward".equals(directionName)) {
                                        direction = LabelCommand.DIRECTION.FORWARD;
                                    } else if ("backward".equals(directionName)) {
                                        direction = LabelCommand.DIRECTION.BACKWARD;
                                    }
                                    LabelCommand.MIRROR mirror = LabelCommand.MIRROR.NORMAL;
                                    if ("mirror".equals(mirrorName)) {
                                        mirror = LabelCommand.MIRROR.MIRROR;
                                    } else if ("normal".equals(mirrorName)) {
                                        mirror = LabelCommand.MIRROR.NORMAL;
                                    }
                                    labelCommand.addDirection(direction,mirror);
                                } else if ("reference".equals(lineType)) {
                                    int x = row.optInt("x",0);
                                    int y = row.optInt("y",0);
                                    labelCommand.addReference(x,y);
                                } else if ("tear".equals(lineType)) {
                                    // A missing data value counts as true, so a bare tear row
                                    // turns tear on.
                                    boolean tear = row.optBoolean("data",true);
                                    if (tear) {
                                        labelCommand.addTear(EscCommand.ENABLE.ON);
                                    } else {
                                        labelCommand.addTear(EscCommand.ENABLE.OFF);
                                    }
                                } else if ("cls".equals(lineType)) {
                                    labelCommand.addCls();
                                } else if ("text".equals(lineType)) {
                                    int x = row.optInt("x",20);
                                    int y = row.optInt("y",20);
                                    // Only 0, 90, 180 and 270 are honoured. Any other angle, such
                                    // as 45, prints at ROTATION_0.
                                    int rota = row.optInt("rotation",0);
                                    LabelCommand.ROTATION rotation = LabelCommand.ROTATION.ROTATION_0;
                                    if (rota == 0) {
                                        rotation = LabelCommand.ROTATION.ROTATION_0;
                                    } else if (rota == 90) {
                                        rotation = LabelCommand.ROTATION.ROTATION_90;
                                    } else if (rota == 180) {
                                        rotation = LabelCommand.ROTATION.ROTATION_180;
                                    } else if (rota == 270) {
                                        rotation = LabelCommand.ROTATION.ROTATION_270;
                                    }
                                    // Scales 1 to 10 select MUL_1 to MUL_10. A value outside that
                                    // range, such as 0 or 12, stays at MUL_1, and x and y are
                                    // checked separately.
                                    int xscal = row.optInt("xscal",1);
                                    int yscal = row.optInt("yscal",1);
                                    LabelCommand.FONTMUL xfont = LabelCommand.FONTMUL.MUL_1;
                                    LabelCommand.FONTMUL yfont = LabelCommand.FONTMUL.MUL_1;
                                    if (xscal == 1) {
                                        xfont = LabelCommand.FONTMUL.MUL_1;
                                    } else if (xscal == 2) {
                                        xfont = LabelCommand.FONTMUL.MUL_2;
                                    } else if (xscal == 3) {
                                        xfont = LabelCommand.FONTMUL.MUL_3;
                                    } else if (xscal == 4) {
                                        xfont = LabelCommand.FONTMUL.MUL_4;
                                    } else if (xscal == 5) {
                                        xfont = LabelCommand.FONTMUL.MUL_5;
                                    } else if (xscal == 6) {
                                        xfont = LabelCommand.FONTMUL.MUL_6;
                                    } else if (xscal == 7) {
                                        xfont = LabelCommand.FONTMUL.MUL_7;
                                    } else if (xscal == 8) {
                                        xfont = LabelCommand.FONTMUL.MUL_8;
                                    } else if (xscal == 9) {
                                        xfont = LabelCommand.FONTMUL.MUL_9;
                                    } else if (xscal == 10) {
                                        xfont = LabelCommand.FONTMUL.MUL_10;
                                    }
                                    if (yscal == 1) {
                                        yfont = LabelCommand.FONTMUL.MUL_1;
                                    } else if (yscal == 2) {
                                        yfont = LabelCommand.FONTMUL.MUL_2;
                                    } else if (yscal == 3) {
                                        yfont = LabelCommand.FONTMUL.MUL_3;
                                    } else if (yscal == 4) {
                                        yfont = LabelCommand.FONTMUL.MUL_4;
                                    } else if (yscal == 5) {
                                        yfont = LabelCommand.FONTMUL.MUL_5;
                                    } else if (yscal == 6) {
                                        yfont = LabelCommand.FONTMUL.MUL_6;
                                    } else if (yscal == 7) {
                                        yfont = LabelCommand.FONTMUL.MUL_7;
                                    } else if (yscal == 8) {
                                        yfont = LabelCommand.FONTMUL.MUL_8;
                                    } else if (yscal == 9) {
                                        yfont = LabelCommand.FONTMUL.MUL_9;
                                    } else if (yscal == 10) {
                                        yfont = LabelCommand.FONTMUL.MUL_10;
                                    }
                                    String text = row.optString("data");
                                    // Text is sent with the SIMPLIFIED_CHINESE font type in every
                                    // case, whatever the content of data.
                                    labelCommand.addText(x, y,LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,rotation,xfont,yfont, text);
                                } else if ("image".equals(lineType)) {
                                    int x = row.optInt("x",20);
                                    int y = row.optInt("y",50);
                                    String data = row.optString("data");
                                    Bitmap bitmap = UZUtility.getLocalImage(makeRealPath(data));
                                    if (bitmap != null) {
                                        // The bitmap is drawn in OVERWRITE mode at its own width.
                                        // If no bitmap can be loaded, the row adds nothing.
                                        labelCommand.addBitmap(x, y, LabelCommand.BITMAP_MODE.OVERWRITE, bitmap.getWidth(), bitmap);
                                    }
                                } else if ("qrcode".equals(lineType)) {
                                    int x = row.optInt("x",250);
                                    int y = row.optInt("y",80);
                                    // Levels L, M, Q and H are matched case-sensitively, so
                                    // lowercase letters or any other string fall back to LEVEL_L.
                                    String level = row.optString("level","L");
                                    LabelCommand.EEC eec = LabelCommand.EEC.LEVEL_L;
                                    if ("L".equals(level)) {
                                        eec = LabelCommand.EEC.LEVEL_L;
                                    } else if ("M".equals(level)) {
                                        eec = LabelCommand.EEC.LEVEL_M;
                                    } else if ("H".equals(level)) {
                                        eec = LabelCommand.EEC.LEVEL_H;
                                    } else if ("Q".equals(level)) {
                                        eec = LabelCommand.EEC.LEVEL_Q;
                                    }
                                    // cellwith defaults to 5 and is passed on unchanged. Rotation
                                    // is chosen the same way as for text rows.
                                    int cellwith = row.optInt("cellwith",5);
                                    int rota = row.optInt("rotation",0);
                                    LabelCommand.ROTATION rotation = LabelCommand.ROTATION.ROTATION_0;
                                    if (rota == 0) {
                                        rotation = LabelCommand.ROTATION.ROTATION_0;
                                    } else if (rota == 90) {
                                        rotation = LabelCommand.ROTATION.ROTATION_90;
                                    } else if (rota == 180) {
                                        rotation = LabelCommand.ROTATION.ROTATION_180;
                                    } else if (rota == 270) {
                                        rotation = LabelCommand.ROTATION.ROTATION_270;
                                    }
                                    String data = row.optString("data");
                                    labelCommand.addQRCode(x, y, eec, cellwith, rotation, data);
                                } else if ("code128".equals(lineType)) {
                                    int x = row.optInt("x",20);
                                    int y = row.optInt("y",250);
                                    int height = row.optInt("height",100);
                                    boolean readabelTemp = row.optBoolean("",true);
                                    LabelCommand.READABEL readabel = LabelCommand.READABEL.EANBEL;
                                    if (readabelTemp ){
                                        readabel = LabelCommand.READABEL.EANBEL;
                                    } else {
                                        readabel = LabelCommand.READABEL.DISABLE;
                                    }
                                    int rota = row.optInt("rotation",0);
                                    LabelCommand.ROTATION rotation = LabelCommand.ROTATION.ROTATION_0;
                                    if (rota == 0) {
                                        rotation = LabelCommand.ROTATION.ROTATION_0;
                                    } else if (rota == 90) {
                                        rotation = LabelCommand.ROTATION.ROTATION_90;
                                    } else if (rota == 180) {
                                        rotation = LabelCommand.ROTATION.ROTATION_180;
                                    } else if (rota == 270) {
                                        rotation = LabelCommand.ROTATION.ROTATION_270;
                                    }
                                    String data = row.optString("data");
                                    // The barcode type is CODE128 in every case and is not read
                                    // from the row.
                                    labelCommand.add1DBarcode(x, y, LabelCommand.BARCODETYPE.CODE128, height, readabel, rotation, data);
                                } else if ("bar".equals(lineType)) {
                                    int x = row.optInt("x",0);
                                    int y = row.optInt("y",0);
                                    int width = row.optInt("width",0);
                                    int height = row.optInt("height",0);
                                    // Every bar value defaults to 0 when it is missing.
                                    labelCommand.addBar(x,y,width,height);
                                }
                            }
                            // After the rows the buffer gets one print command, a sound with
                            // arguments 2 and 100, and then the optional drawer pulse. All of them
                            // go out in the same send.
                            labelCommand.addPrint(1);
                            labelCommand.addSound(2, 100);
                            if (openBox) {
                                labelCommand.addCashdrwer(LabelCommand.FOOT.F5, 255, 255);
                            }
                            Vector<Byte> datas = labelCommand.getCommand();
                            boolean sent = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].sendDataImmediately(datas);
                            if (sent) {
                                JSONObject ret = new JSONObject();
                                setJSONObject(ret,"status",true);
                                moduleContext.success(ret,true);
                            } else {
                                JSONObject ret = new JSONObject();
                                JSONObject err = new JSONObject();
                                setJSONObject(ret,"status",false);
                                setJSONObject(err,"msg","打印机异常断开");
                                moduleContext.error(ret,err,true);
                            }
                        }
                    } else {
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        setJSONObject(ret,"status",false);
                        setJSONObject(err,"msg","请选择正确的打印机指令");
                        moduleContext.error(ret,err,true);
                    }
                }
            });
        } else {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"msg","请先连接打印机");
            moduleContext.error(ret,err,true);
        }
    }

    /**
     * 面单打印(CPCL模式)
     */
    public void jsmethod_printCpcl(final UZModuleContext moduleContext){
        final int xh = moduleContext.optInt("xh",id);
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].getConnState()) {
            threadPool = ThreadPool.getInstantiation();
            threadPool.addSerialTask(new Runnable() {
                @Override
                public void run() {
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].getCurrentPrinterCommand() == PrinterCommand.CPCL) {
                        JSONArray rows = moduleContext.optJSONArray("rows");
                        if (rows == null) {
                            JSONObject ret = new JSONObject();
                            JSONObject err = new JSONObject();
                            setJSONObject(ret,"status",false);
                            setJSONObject(err,"msg","打印内容不能为空");
                            moduleContext.error(ret,err,true);
                        } else {
                            // This local cpcl hides the status-query field of the same name inside
                            // the task.
                            CpclCommand cpcl = new CpclCommand();
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject row = rows.optJSONObject(i);
                                String lineType = row.optString("lineType");
                                // initPrinter defaults to height 1130 and quantity 1. It is
                                // appended only when a row asks for it; nothing adds it
                                // automatically.
                                if ("initPrinter".equals(lineType)) {
                                    int height = row.optInt("height",1130);
                                    int qty = row.optInt("qty",1);
                                    cpcl.addInitializePrinter(height,qty);
                                } else if ("align".equals(lineType)) {
                                    // Unrecognised alignment strings keep CENTER, the same as the
                                    // default.
                                    String data = row.optString("data","center");
                                    CpclCommand.ALIGNMENT align = CpclCommand.ALIGNMENT.CENTER;
                                    if ("center".equals(data)) {
                                        align = CpclCommand.ALIGNMENT.CENTER;
                                    } else if ("left".equals(data)) {
                                        align = CpclCommand.ALIGNMENT.LEFT;
                                    } else if ("right".equals(data)) {
                                        align = CpclCommand.ALIGNMENT.RIGHT;
                                    }
                                    cpcl.addJustification(align);
                                } else if ("setmag".equals(lineType)) {
                                    // Magnification defaults to 1 by 1 and is passed through
                                    // unchanged.
                                    int w = row.optInt("w",1);
                                    int h = row.optInt("h",1);
                                    cpcl.addSetmag(w,h);
                                } else if ("text".equals(lineType)) {
                                    int x = row.optInt("x",0);
                                    int y = row.optInt("y",30);
                                    // Only the listed sizes select a font. Other values, such as
                                    // 9, 12 or 50, keep FONT_4, which is also the default.
                                    int fontSize = row.optInt("fontSize",4);
                                    String data = row.optString("data","");
                                    CpclCommand.TEXT_FONT font = CpclCommand.TEXT_FONT.FONT_4;
                                    if (fontSize == 0) {
                                        font = CpclCommand.TEXT_FONT.FONT_0;
                                    } else if (fontSize == 1) {
                                        font = CpclCommand.TEXT_FONT.FONT_1;
                                    } else if (fontSize == 2) {
                                        font = CpclCommand.TEXT_FONT.FONT_2;
                                    } else if (fontSize == 3) {
                                        font = CpclCommand.TEXT_FONT.FONT_3;
                                    } else if (fontSize == 4) {
                                        font = CpclCommand.TEXT_FONT.FONT_4;
                                    } else if (fontSize == 5) {
                                        font = CpclCommand.TEXT_FONT.FONT_5;
                                    } else if (fontSize == 6) {
                                        font = CpclCommand.TEXT_FONT.FONT_6;
                                    } else if (fontSize == 7) {
                                        font = CpclCommand.TEXT_FONT.FONT_7;
                                    } else if (fontSize == 8) {
                                        font = CpclCommand.TEXT_FONT.FONT_8;
                                    } else if (fontSize == 10) {
                                        font = CpclCommand.TEXT_FONT.FONT_10;
                                    } else if (fontSize == 11) {
                                        font = CpclCommand.TEXT_FONT.FONT_11;
                                    } else if (fontSize == 13) {
                                        font = CpclCommand.TEXT_FONT.FONT_13;
                                    } else if (fontSize == 20) {
                                        font = CpclCommand.TEXT_FONT.FONT_20;
                                    } else if (fontSize == 24) {
                                        font = CpclCommand.TEXT_FONT.FONT_24;
                                    } else if (fontSize == 41) {
                                        font = CpclCommand.TEXT_FONT.FONT_41;
                                    } else if (fontSize == 42) {
                                        font = CpclCommand.TEXT_FONT.FONT_42;
                                    } else if (fontSize == 43) {
                                        font = CpclCommand.TEXT_FONT.FONT_43;
                                    } else if (fontSize == 44) {
                                        font = CpclCommand.TEXT_FONT.FONT_44;
                                    } else if (fontSize == 45) {
                                        font = CpclCommand.TEXT_FONT.FONT_45;
                                    } else if (fontSize == 46) {
                                        font = CpclCommand.TEXT_FONT.FONT_46;
                                    } else if (fontSize == 47) {
                                        font = CpclCommand.TEXT_FONT.FONT_47;
                                    } else if (fontSize == 48) {
                                        font = CpclCommand.TEXT_FONT.FONT_48;
                                    } else if (fontSize == 49) {
                                        font = CpclCommand.TEXT_FONT.FONT_49;
                                    } else if (fontSize == 55) {
                                        font = CpclCommand.TEXT_FONT.FONT_55;
                                    }
                                    cpcl.addText(font,x,y,data);
                                } else if ("image".equals(lineType)) {
                                    int x = row.optInt("x",20);
                                    int y = row.optInt("y",50);
                                    // A width of 0, the default, means the bitmap's own width. A
                                    // positive width is passed through as given.
                                    int width = row.optInt("width",0);
                                    String data = row.optString("data");
                                    Bitmap bitmap = UZUtility.getLocalImage(makeRealPath(data));
                                    if (bitmap != null) {
                                        if (width == 0) {
                                            width = bitmap.getWidth();
                                        }
                                        cpcl.addEGraphics(x, y, width, bitmap);
                                    }
                                } else if ("barcodeText".equals(lineType)) {
                                    // Font defaults to 1 and offset to 2, and both are passed
                                    // unchanged to addBarcodeText.
                                    int font = row.optInt("font",1);
                                    int offset = row.optInt("offset",2);
                                    cpcl.addBarcodeText(font, offset);
                                } else if ("code128".equals(lineType)) {
                                    int x = row.optInt("x",0);
                                    int y = row.optInt("y",0);
                                    int height = row.optInt("height",100);
                                    String data = row.optString("data");
                                    // Code 128 is sent through the BARCODE command. x and y
                                    // default to 0 and height to 100.
                                    cpcl.addBarcode(CpclCommand.COMMAND.BARCODE, CpclCommand.CPCLBARCODETYPE.CODE128, height, x, y, data);
                                } else if ("qrcode".equals(lineType)) {
                                    int x = row.optInt("x",0);
                                    int y = row.optInt("y",0);
                                    String data = row.optString("data");
                                    cpcl.addBQrcode(x, y, data);
                                }
                            }
                            // The print command is appended after every row, and the whole buffer
                            // then goes out in a single send, as in the other print methods.
                            cpcl.addPrint(); // 打印
                            Vector<Byte> datas = cpcl.getCommand();
                            boolean sent = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[xh].sendDataImmediately(datas);
                            if (sent) {
                                JSONObject ret = new JSONObject();
                                setJSONObject(ret,"status",true);
                                moduleContext.success(ret,true);
                            } else {
                                JSONObject ret = new JSONObject();
                                JSONObject err = new JSONObject();
                                setJSONObject(ret,"status",false);
                                setJSONObject(err,"msg","打印机异常断开");
                                moduleContext.error(ret,err,true);
                            }
                        }
                    } else {
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        setJSONObject(ret,"status",false);
                        setJSONObject(err,"msg","请选择正确的打印机指令");
                        moduleContext.error(ret,err,true);
                    }
                }
            });
        } else {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"msg","请先连接打印机");
            moduleContext.error(ret,err,true);
        }
    }

    /**
     * 连续打印的开始命令
     */
    public void jsmethod_continuityPrintStart(UZModuleContext moduleContext){
        // Continuous printing uses only the current id and never reads an xh.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
            continuityPrintContext = moduleContext;
            // counts must be positive. A value of 0, a negative value or a missing key gets an
            // error before printcount or continuityprint change. The rejected value itself is
            // still stored in counts.
            counts = moduleContext.optInt("counts",0);
            if(counts <= 0){
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret,"status",false);
                setJSONObject(err,"msg","连续打印的数目counts为空");
                moduleContext.error(ret,err,true);
                return;
            }
            // The counter is reset and the first step is queued now. Each later step waits for an
            // ACTION_QUERY_PRINTER_STATE broadcast.
            printcount = 0;
            continuityprint = true;
            sendContinuityPrint();
        } else {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"msg","请先连接打印机");
            moduleContext.error(ret,err,true);
        }
    }

    /**
     * 连续打印的停止命令
     */
    public void jsmethod_continuityPrintStop(UZModuleContext moduleContext){
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
            // This is the same monitor as the decrement in sendContinuityPrint, so a pending step
            // cannot write counts at the same moment.
            synchronized (this) {
                if (counts != 0) {
                    counts = 0;
                }
            }
            // The reply is sent at once. continuityprint stays true until the next printer-state
            // broadcast finds counts at 0.
            JSONObject ret = new JSONObject();
            setJSONObject(ret,"status",true);
            moduleContext.success(ret,true);
        } else {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret,"status",false);
            setJSONObject(err,"msg","请先连接打印机");
            moduleContext.error(ret,err,true);
        }
    }

    /**
     * Puts one value into a JSON object and skips null or empty keys. A JSONException, which
     * JSONObject.put throws for NaN or infinite numbers, is printed and not passed on, so that key
     * is simply left out.
     */
    private void setJSONObject(JSONObject ret, String key, Object value) {
        if (!TextUtils.isEmpty(key)) {
            try {
                ret.put(key,value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理设备选择页面返回的结果，并连接对应的打印机
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK ends here. Only the multi-device screen needs work on
        // cancel, because launching it unregistered the receiver.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == CONN_MOST_DEVICES) initBroadcast();
            return;
        }
        // The request code identifies the picker: 1 is Bluetooth, 2 is USB, 6 is the serial port
        // and CONN_MOST_DEVICES (17) is the multi-device screen. Any other code falls through with
        // nothing done.
        switch (requestCode) {
            case 1: // 蓝牙连接回传
                /* 获取蓝牙macAddress，并连接蓝牙 */
                closeport();
                // Same flow as jsmethod_connectBleByMacAddress, except that the address comes from
                // the picker result and is not checked for emptiness.
                String macAddress = data.getStringExtra("address");
                new DeviceConnFactoryManager.Build()
                        .setId(id)
                        .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                        .setMacAddress(macAddress)
                        .setContext(context())
                        .build();
                threadPool = ThreadPool.getInstantiation();
                threadPool.addSerialTask(new Runnable() {
                    @Override
                    public void run() {
                        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                    }
                });
                break;
            case 2:
                /* 获取USB设备名，并连接该USB设备 */
                closeport();
                String usbName = data.getStringExtra("usb_name");
                // Utils.getUsbDeviceFromName maps the returned name back to a UsbDevice.
                UsbDevice usbDevice = Utils.getUsbDeviceFromName(activity(), usbName);
                // With permission the port opens at once on this thread. Without it the system
                // asks the user, and a grant comes back as ACTION_USB_PERMISSION, where the
                // receiver calls usbConn.
                if (usbManager.hasPermission(usbDevice)) { // 有权限就连接
                    usbConn(usbDevice);
                } else { // 没有权限询问用户是否授予权限
                    mPermissionIntent = PendingIntent.getBroadcast(activity(), 0, new Intent(ACTION_USB_PERMISSION), 0);
                    usbManager.requestPermission(usbDevice, mPermissionIntent); // 该代码执行后，系统弹出一个对话框
                }
                break;
            case 6: // 串口回传
                /* 获取波特率和串口号，并连接串口 */
                closeport();
                // A missing baud rate reads as 0. Either that or an empty path skips the connect,
                // and script gets no reply.
                int baudrate = data.getIntExtra("SerialPortBaudrate", 0);
                String path = data.getStringExtra("SerialPortPath");
                if(baudrate != 0 && !TextUtils.isEmpty(path)) {
                    new DeviceConnFactoryManager.Build()
                            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.SERIAL_PORT)
                            .setId(id)
                            .setBaudrate(baudrate)
                            .setSerialPort(path)
                            .setContext(context())
                            .build();
                    threadPool = ThreadPool.getInstantiation();
                    threadPool.addSerialTask(new Runnable() {
                        @Override
                        public void run() {
                            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                        }
                    });
                }
                break;
            // Registering the receiver again comes first, the same step the cancel path takes
            // before it returns.
            case CONN_MOST_DEVICES:
                initBroadcast();
                // id becomes the slot chosen on that screen, so later calls without xh use it. If
                // the extra is missing, the value is -1.
                id = data.getIntExtra("id", -1);
                // No connect starts here; the branch only reports the chosen slot's state. A
                // connected slot gets a non-final success with device info, and any other state
                // gets a final error.
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
                    if (moduleConnectContext != null){
                        JSONObject ret = new JSONObject();
                        setJSONObject(ret,"status",true);
                        setJSONObject(ret,"message","已连接");
                        setJSONObject(ret,"data",getConnDeviceInfo());
                        moduleConnectContext.success(ret,false);
                    }
                } else {
                    if (moduleConnectContext != null){
                        JSONObject ret = new JSONObject();
                        JSONObject err = new JSONObject();
                        setJSONObject(ret,"status",false);
                        setJSONObject(err,"msg","连接状态：未连接");
                        moduleConnectContext.error(ret,err,true);
                    }
                }
                break;
        }
    }

    /**
     * Closes only the current slot's port. The reader is cancelled before the port closes, and
     * mPort is set to null so that a later closeport finds nothing to close. The manager object
     * itself stays in the array.
     */
    private void closeport() {
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort != null) {
            if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].reader != null) {
                DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].reader.cancel();
            }
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort.closePort();
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort = null;
        }
    }

    /**
     * Builds a USB manager in slot id and opens it on the calling thread instead of queueing the
     * open on the pool. onActivityResult calls it, and so does the receiver's permission branch.
     */
    private void usbConn(UsbDevice usbDevice) {
        new DeviceConnFactoryManager.Build()
                .setId(id)
                .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.USB)
                .setUsbDevice(usbDevice)
                .setContext(context())
                .build();
        DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
    }

    /**
     * This single instance is registered by initBroadcast and unregistered by
     * jsmethod_connectDevices and onClean, so every registration call must pass this same object.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                case ACTION_USB_PERMISSION: // 用户是否授予权限的广播
                    // This lock is the receiver instance itself, not the module that counts and
                    // the decrement lock on.
                    synchronized (this) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A missing granted flag counts as a refusal.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) { // 用户授予权限
                            if (usbDevice != null) {
                                usbConn(usbDevice);
                            }
                        } else { // 用户不授予权限
                            Log.e(TAG,"No access to USB");
                            // A refusal ends the pending connect call with a final error.
                            if (moduleConnectContext != null){
                                JSONObject ret = new JSONObject();
                                JSONObject err = new JSONObject();
                                setJSONObject(ret,"status",false);
                                setJSONObject(err,"msg","No access to USB");
                                moduleConnectContext.error(ret,err,true);
                            }
                        }
                    }
                    break;
                // Attach events match the filter but nothing is done with them here.
                case UsbManager.ACTION_USB_DEVICE_ATTACHED: // 接收到存在的USB设备插入状态广播
                    break;

                case UsbManager.ACTION_USB_DEVICE_DETACHED: // 设备拔出状态广播
                    UsbDevice usbDev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Only a detach of the device that the current slot is using triggers a
                    // disconnect. Unplugging any other USB device, or any while the slot is empty,
                    // is ignored.
                    if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && usbDev.equals(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].usbDevice())) { // 关闭当前打开的USB端口
                        // The close is posted to mHandler rather than done here, so it shares one
                        // handler case with the WiFi failure path.
                        mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget();
                    }
                    break;

                case ACTION_CONN_STATE: // 连接状态广播
                    // Both extras default to -1 when they are missing, and a deviceId of -1 never
                    // equals id while id is a valid index.
                    int state = intent.getIntExtra(DeviceConnFactoryManager.STATE, -1);
                    int deviceId = intent.getIntExtra(DeviceConnFactoryManager.DEVICE_ID, -1);
                    switch (state) {
                        case DeviceConnFactoryManager.CONN_STATE_DISCONNECT: // 连接断开
                            // Only a disconnect of the current slot is reported. The connecting,
                            // failed and connected states are reported for a broadcast from any
                            // slot.
                            if (id == deviceId) {
                                Log.e(TAG,"connection is lost");
                                if (moduleConnectContext != null){
                                    JSONObject ret = new JSONObject();
                                    setJSONObject(ret,"status",true);
                                    setJSONObject(ret,"message","未连接");
                                    // The reply uses status true with message "未连接" on a non-final
                                    // success. Script tells connection states apart by message,
                                    // not by status.
                                    moduleConnectContext.success(ret,false);
                                }
                            }
                            break;
                        case DeviceConnFactoryManager.CONN_STATE_CONNECTING: // 连接中
                            if (moduleConnectContext != null){
                                JSONObject ret = new JSONObject();
                                setJSONObject(ret,"status",true);
                                setJSONObject(ret,"message","连接中");
                                moduleConnectContext.success(ret,false);
                            }
                            break;
                        case DeviceConnFactoryManager.CONN_STATE_FAILED: // 连接失败
                            // Besides the non-final reply, a failure also shows a toast built from
                            // the activity's str_conn_fail string.
                            Utils.toast(activity(), activity().getString(R.string.str_conn_fail));
                            if (moduleConnectContext != null){
                                JSONObject ret = new JSONObject();
                                setJSONObject(ret,"status",true);
                                setJSONObject(ret,"message","连接失败");
                                moduleConnectContext.success(ret,false);
                            }
                            break;
                        case DeviceConnFactoryManager.CONN_STATE_CONNECTED: // 已连接
                            if (moduleConnectContext != null){
                                JSONObject ret = new JSONObject();
                                setJSONObject(ret,"status",true);
                                setJSONObject(ret,"message","已连接");
                                // getConnDeviceInfo also starts a new WiFi check thread when the
                                // slot connected over WIFI.
                                setJSONObject(ret,"data",getConnDeviceInfo());
                                moduleConnectContext.success(ret,false);
                            }
                            break;
                    }
                    break;
                case ACTION_QUERY_PRINTER_STATE:
                    // A rejected start can leave counts negative, and state broadcasts then do
                    // nothing until a valid start. With counts 3 the toasts show 1, 2 and 3. The
                    // first two broadcasts queue another step and the third ends the loop.
                    if (counts >= 0){
                        if (continuityprint) {
                            printcount++;
                            Utils.toast(activity(),activity().getString(R.string.str_continuityprinter) + " " + printcount);
                        }
                        if (counts != 0) {
                            sendContinuityPrint();
                        } else {
                            continuityprint = false;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the module. The receiver posts to it, and the WiFi check thread is given it for its reports.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONN_STATE_DISCONN:
                    // The port closes only if the slot is still connected, so a detach or WiFi
                    // failure after a manual disconnect changes nothing and shows no toast.
                    DeviceConnFactoryManager deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id];
                    if (deviceConnFactoryManager != null && deviceConnFactoryManager.getConnState()) {
                        deviceConnFactoryManager.closePort(id);
                        Utils.toast(activity(), activity().getString(R.string.str_disconnect_success));
                    }
                    break;
                case CheckWifiConnThread.WIFI_CONNECT_SUCCESS: // WIFI连接成功
                    Log.e(TAG,"wifi connect success!");
                    break;
                case CheckWifiConnThread.WIFI_CONNECT_FAIL: // WIFI连接失败
                    Log.e(TAG,"wifi connect fail!");
                    Utils.toast(activity(), activity().getString(R.string.disconnect));
                    // The thread is cancelled and dropped before the disconnect is posted. A
                    // failure message already queued behind it finds no thread left to cancel.
                    if (checkWifiConnThread != null) {
                        checkWifiConnThread.cancel();
                        checkWifiConnThread = null;
                    }
                    mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget();
                    break;
                // A message with what 0x10 is expected to carry a String in obj, which is shown as
                // a toast.
                case 0x10:
                    Utils.toast(activity(), (String) msg.obj);
                    break;
                // A message with what 0x09 reads Ip and Port from its bundle. Port must parse as
                // an int, or Integer.parseInt throws NumberFormatException before any slot is
                // built.
                case 0x09:
                    Bundle bundle = msg.getData();
                    String strIp = bundle.getString("Ip");
                    String strPort = bundle.getString("Port");
                    new DeviceConnFactoryManager.Build()
                            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
                            .setIp(strIp)
                            .setId(id)
                            .setPort(Integer.parseInt(strPort))
                            .setContext(context())
                            .build();
                    // As in the other connect paths, the open is queued on the pool, and its
                    // outcome arrives later as ACTION_CONN_STATE.
                    threadPool = ThreadPool.getInstantiation();
                    threadPool.addSerialTask(new Runnable() {
                        @Override
                        public void run() {
                            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                        }
                    });
                    break;
                // Any other what value rebuilds the current slot as a WiFi link to a fixed address
                // on port 9100 and queues the open.
                default:
                    new DeviceConnFactoryManager.Build()
                            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
                            .setIp("192.168.2.227")
                            .setId(id)
                            .setPort(9100)
                            .setContext(context())
                            .build();
                    threadPool.addSerialTask(new Runnable() {
                        @Override
                        public void run() {
                            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
                        }
                    });
                    break;
            }
        }
    };

    /**
     * 连续打印的线程处理
     */
    private void sendContinuityPrint() {
        // The connection check and the scheduling run together in one pool task. If the slot is no
        // longer connected, nothing is scheduled, the loop stops, and continuityPrintContext gets
        // no further reply.
        ThreadPool.getInstantiation().addSerialTask(new Runnable() {
            @Override
            public void run() {
                if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
                    ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder("MainActivity_sendContinuity_Timer");
                    // A new single-thread scheduler is created for every step of the loop and shut
                    // down once the step is scheduled. The step reads shared fields (counts,
                    // continuityPrintContext) from that timer thread, not from the main thread.
                    ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(1, threadFactoryBuilder);
                    // The Thread that newThread returns is never started. The executor calls its
                    // run method as a plain Runnable on the executor's own worker after 1000 ms.
                    scheduledExecutorService.schedule(threadFactoryBuilder.newThread(new Runnable() {
                        @Override
                        public void run() {
                            // The decrement runs one second after the task is scheduled, not when
                            // the job prints. Each printer-state broadcast then checks counts;
                            // once it reaches 0 the loop ends. For example, counts = 3 gives
                            // callbacks reporting 2, 1 and 0, and the third state broadcast clears
                            // continuityprint. A stop made while this step is pending leaves 0,
                            // never -1, so the loop still ends.
                            synchronized (XPrinterPlusModule.this) {
                                if (counts > 0) {
                                    counts--;
                                }
                            }
                            // One non-final reply per step, carrying counts as it stands after the
                            // decrement.
                            if (continuityPrintContext != null){
                                JSONObject ret = new JSONObject();
                                setJSONObject(ret,"status",true);
                                setJSONObject(ret,"counts",counts);
                                continuityPrintContext.success(ret,false);
                            }
                        }

                    }), 1000, TimeUnit.MILLISECONDS);
                    // The step still runs after shutdown; the timer thread then ends.
                    scheduledExecutorService.shutdown();
                }
            }
        });
    }

    /**
     * Builds the device info for connected replies from the current slot. A missing or unconnected
     * slot gives an empty object. The connection method is compared by its toString name, and
     * SERIAL_PORT is reported with type SERIALPORT.
     */
    private JSONObject getConnDeviceInfo(){
        JSONObject data = new JSONObject();
        DeviceConnFactoryManager deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id];
        if (deviceConnFactoryManager != null && deviceConnFactoryManager.getConnState()) {
            if ("USB".equals(deviceConnFactoryManager.getConnMethod().toString())){
                setJSONObject(data,"type","USB");
                // USB entries report only the system device name of the attached device.
                setJSONObject(data,"deviceName",deviceConnFactoryManager.usbDevice().getDeviceName());
            } else if ("WIFI".equals(deviceConnFactoryManager.getConnMethod().toString())){
                setJSONObject(data,"type","WIFI");
                setJSONObject(data,"ip",deviceConnFactoryManager.getIp());
                setJSONObject(data,"port",deviceConnFactoryManager.getPort());
                // The check thread reports through mHandler with WIFI_CONNECT_SUCCESS and
                // WIFI_CONNECT_FAIL. A failure cancels the thread and posts a disconnect for the
                // current slot. A thread left from an earlier report is cancelled first.
                if (checkWifiConnThread != null) {
                    checkWifiConnThread.cancel();
                }
                // A new checker is started on every call for a WIFI slot, including each connected
                // broadcast and each multi-device result.
                checkWifiConnThread = new CheckWifiConnThread(deviceConnFactoryManager.getIp(), mHandler);
                checkWifiConnThread.start();
            } else if ("BLUETOOTH".equals(deviceConnFactoryManager.getConnMethod().toString())){
                setJSONObject(data,"type","BLUETOOTH");
                setJSONObject(data,"macAddress",deviceConnFactoryManager.getMacAddress());
            } else if ("SERIAL_PORT".equals(deviceConnFactoryManager.getConnMethod().toString())){
                setJSONObject(data,"type","SERIALPORT");
                setJSONObject(data,"path",deviceConnFactoryManager.getSerialPortPath());
                setJSONObject(data,"baudrate",deviceConnFactoryManager.getBaudrate());
            }
        }
        return data;
    }
}
