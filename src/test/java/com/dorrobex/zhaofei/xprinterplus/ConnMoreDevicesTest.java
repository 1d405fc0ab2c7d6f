package com.dorrobex.zhaofei.xprinterplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.ThermalPrinter;

/** connectDevices: the four-slot screen started by the module, driven as a user does. */
public class ConnMoreDevicesTest extends ModuleTestBase {

    /**
     * This script receives the callbacks of the connectDevices call made in setup.
     */
    private final Script script = new Script();
    private ShadowActivity.IntentForResult started;
    private ConnMoreDevicesActivity screen;
    private ListView slots;

    @Before
    public void openScreen() throws Exception {
        module.jsmethod_connectDevices(call(script, "{}"));
        started = shadowOf(activity).getNextStartedActivityForResult();
        // setup() runs the screen through create, start and resume, so the slot list exists when
        // findViewById is called.
        screen = Robolectric.buildActivity(ConnMoreDevicesActivity.class, started.intent).setup().get();
        slots = screen.findViewById(R.id.lv_printer_lists);
    }

    /** Taps the slot, picks that interface and returns the latest dialog. */
    private AlertDialog choose(int slot, int interfaceType) {
        shadowOf(slots).performItemClick(slot);
        // Item index 1 opens the Wi-Fi dialog and index 0 leads to the Bluetooth picker, as the
        // tests use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(interfaceType);
        // After the item click, the latest dialog is the one for the chosen interface, not the
        // chooser.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog enterWifi(int slot, String ip, String port) {
        AlertDialog dialog = choose(slot, 1);
        ((EditText) dialog.findViewById(R.id.et_wifi_ip)).setText(ip);
        ((EditText) dialog.findViewById(R.id.et_wifi_port)).setText(port);
        dialog.findViewById(R.id.btn_confirm).performClick();
        return dialog;
    }

    private static boolean connected(int slot) {
        // A slot stays null until a connection is set up in it, so null counts as not connected.
        DeviceConnFactoryManager manager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[slot];
        return manager != null && manager.getConnState();
    }

    private void handBack() {
        // Passing the request code of the screen started in setup lets the module match this
        // result to the pending connectDevices call.
        module.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void aWifiSlotBesideABluetoothSlotIsPickedAndPrintedTo() throws Exception {
        ThermalPrinter wifi;
        int port;
        // Port 0 picks a free port, and the server is bound only to loopback with a backlog of
        // one.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = server.getLocalPort();
            enterWifi(1, "127.0.0.1", String.valueOf(port));
            // The timeout makes accept fail after ten seconds instead of hanging. The looper is
            // idled once beforehand because nothing runs it while accept blocks this thread.
            server.setSoTimeout(10000);
            shadowOf(Looper.getMainLooper()).idle();
            Socket socket = server.accept();
            wifi = new ThermalPrinter(ThermalPrinter.Language.ESC, socket.getInputStream(), socket.getOutputStream());
        }
        waitFor(() -> connected(1));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A single bonded device gives the Bluetooth picker a row 0 to tap.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(MAC)));
        ThermalPrinter bluetooth = bluetoothPrinter(ThermalPrinter.Language.ESC);
        choose(2, 0);
        ShadowActivity.IntentForResult list = shadowOf(screen).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(BluetoothDeviceList.class, list.intent).setup().get();
        shadowOf((ListView) picker.findViewById(R.id.lvPairedDevices)).performItemClick(0);
        // receiveResult hands the picker's result to the connect screen, as the system would after
        // the picker finishes.
        shadowOf(screen).receiveResult(list.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> connected(2));

        // With slots 1 and 2 both connected, tapping slot 1 chooses it as the screen's result.
        shadowOf(slots).performItemClick(1);
        handBack();
        JSONObject ret = script.next().getJSONObject("ret");
        assertEquals("已连接", ret.getString("message"));
        assertEquals("{\"type\":\"WIFI\",\"ip\":\"127.0.0.1\",\"port\":" + port + "}", ret.getJSONObject("data").toString());
        CheckWifiConnThread check = ReflectionHelpers.getField(module, "checkWifiConnThread");
        assertTrue(check.isAlive());
        JSONObject state = new JSONObject(module.jsmethod_getConnectState_sync(call(new Script(), "{}")).toString());
        // One flag per slot, in slot order, so only slots 1 and 2 report connected.
        assertEquals("[false,true,true,false]", state.getJSONArray("state").toString());

        Script print = new Script();
        module.jsmethod_printReceipt(call(print, "{rows:[{lineType:'text',data:'wifi receipt'}]}"));
        assertEquals("true", print.nextText());
        byte[] text = "wifi receipt".getBytes();
        waitFor(() -> containsInOrder(wifi.received(), text));
        assertFalse(containsInOrder(bluetooth.received(), text));

        Handler checkReports = ReflectionHelpers.getField(module, "mHandler");
        // Two connect-fail messages are posted to the module's handler. The test then expects slot
        // 1 closed and the check thread ended, while slot 2 stays connected.
        checkReports.obtainMessage(CheckWifiConnThread.WIFI_CONNECT_FAIL).sendToTarget();
        checkReports.obtainMessage(CheckWifiConnThread.WIFI_CONNECT_FAIL).sendToTarget();
        waitFor(() -> !connected(1) && !check.isAlive());
        assertTrue(connected(2));
    }

    @Test
    public void theWifiDialogRefusesAnEmptyPort() throws Exception {
        AlertDialog dialog = enterWifi(0, "127.0.0.1", "");
        // The toast arrives through the main looper, so it is waited for. The dialog stays open
        // and slot 0 is never created.
        waitFor(() -> "请输入端口号".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertNull(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0]);
    }

    @Test
    public void leavingWithoutAChoiceGivesNoCallback() throws Exception {
        // Pressing back leaves the screen's default cancelled result, which is then handed to the
        // module.
        screen.onBackPressed();
        handBack();
        assertTrue(script.isEmpty());
        // A second connectDevices starts the screen again, so the cancelled first call did not
        // block further calls.
        module.jsmethod_connectDevices(call(script, "{}"));
        assertEquals(ConnMoreDevicesActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
