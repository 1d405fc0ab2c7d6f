package com.dorrobex.zhaofei.xprinterplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.usb.*;
import android.os.Parcelable;
import android.widget.ListView;

import java.io.OutputStream;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.ThermalPrinter;

/** connectBle and connectUsb through their picker screens; USB permission and unplugging. */
public class PickerConnectTest extends ModuleTestBase {

    private UsbDevice device;

    /** Picks the first row of the screen the module started and hands the result to the module. */
    private void pick(Class<? extends Activity> screenClass, int listId) {
        // This is the next intent the module's page started for a result, which is the picker
        // screen.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(screenClass, started.intent).setup().get();
        shadowOf((ListView) screen.findViewById(listId)).performItemClick(0);
        module.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Attaches a USB printer (printer interface, bulk IN and OUT) under that name. */
    private UsbDevice attach(String name, boolean permitted) {
        UsbInterface printer = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printer.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new Parcelable[]{printer});
        UsbDevice device = new UsbDevice.Builder(name, 1, 2, 0, 0, 0, "m", "p", "1", new UsbConfiguration[]{configuration}, "s",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "s";
                    }
                });
        // When permitted is false, the shadow reports no permission, so the module has to ask for
        // it.
        shadowOf((UsbManager) activity.getSystemService(Activity.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** connectUsb with a USB printer attached under that name, picked on the screen. */
    private Script connectUsb(String name, boolean permitted) throws Exception {
        device = attach(name, permitted);
        // The thread starts before connectUsb because the port's fields exist only after the
        // module opens the device. It polls through reflection until the port's inRequest is set,
        // and gives up silently after ten seconds.
        new Thread(() -> {
            Object port = null;
            for (long end = System.currentTimeMillis() + 10000; port == null || ReflectionHelpers.getField(port, "inRequest") == null; ) {
                if (System.currentTimeMillis() > end) {
                    return;
                }
                DeviceConnFactoryManager manager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0];
                port = manager == null ? null : manager.mPort;
                Thread.yield();
            }
            UsbDeviceConnection connection = ReflectionHelpers.getField(port, "connection");
            new ThermalPrinter(ThermalPrinter.Language.ESC, shadowOf(connection).getOutgoingDataStream(), new OutputStream() {
                @Override
                public void write(int b) {
                    shadowOf(connection).writeIncomingData(new byte[]{(byte) b});
                }
            });
        }).start();
        Script script = new Script();
        module.jsmethod_connectUsb(call(script, "{}"));
        pick(UsbDeviceList.class, R.id.lvUsbDevices);
        return script;
    }

    private static void assertConnected(Script script, String data) throws Exception {
        assertEquals("连接中", script.nextText());
        JSONObject ret = script.next().getJSONObject("ret");
        assertEquals("已连接", ret.getString("message"));
        // The replace undoes any \/ escaping of slashes in the device name, so the expected JSON
        // can be written plainly.
        assertEquals(data, ret.getJSONObject("data").toString().replace("\\/", "/"));
    }

    /** The user's answer, sent as the system does through the module's pending intent. */
    private void answerPermission(boolean granted) throws Exception {
        // FLAG_NO_CREATE looks up the pending intent the module made for this action with request
        // code 0. The fill-in intent adds the device and the granted flag, as the system's answer
        // does.
        PendingIntent.getBroadcast(activity, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE)
                .send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Test
    public void connectBleConnectsThePairedDevicePicked() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(MAC)));
        bluetoothPrinter(ThermalPrinter.Language.ESC);
        Script script = new Script();
        module.jsmethod_connectBle(call(script, "{}"));
        pick(BluetoothDeviceList.class, R.id.lvPairedDevices);
        assertConnected(script, "{\"type\":\"BLUETOOTH\",\"macAddress\":\"" + MAC + "\"}");
    }

    @Test
    public void connectUsbWithPermissionConnectsThePickedDevice() throws Exception {
        // The device is already permitted, so no permission step comes between picking and
        // connecting.
        assertConnected(connectUsb("/dev/bus/usb/001/002", true), "{\"type\":\"USB\",\"deviceName\":\"/dev/bus/usb/001/002\"}");
    }

    @Test
    public void connectUsbAsksPermissionAndConnectsWhenGranted() throws Exception {
        Script script = connectUsb("/dev/bus/usb/001/003", false);
        // While permission is pending, not even the "连接中" answer is sent.
        assertTrue(script.isEmpty());
        answerPermission(true);
        assertConnected(script, "{\"type\":\"USB\",\"deviceName\":\"/dev/bus/usb/001/003\"}");
    }

    @Test
    public void connectUsbReportsARefusedPermission() throws Exception {
        Script script = connectUsb("/dev/bus/usb/001/004", false);
        answerPermission(false);
        assertEquals("No access to USB", script.nextText());
        // After a refusal slot 0 is never created, and unplugging that device later sends no
        // callback.
        assertNull(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0]);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        assertTrue(script.isEmpty());
    }

    @Test
    public void unpluggingTheSlotsUsbDeviceDisconnectsIt() throws Exception {
        Script script = connectUsb("/dev/bus/usb/001/005", true);
        // Skips the connecting answer and the connected answer.
        script.next();
        script.next();
        DeviceConnFactoryManager slot = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0];
        Intent unplugged = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The same intent is reused, and putExtra replaces the device each time. A device with
        // another name leaves the slot connected and sends no callback.
        activity.sendBroadcast(unplugged.putExtra(UsbManager.EXTRA_DEVICE, attach("/dev/bus/usb/001/006", true)));
        assertTrue(script.isEmpty());
        assertTrue(slot.getConnState());
        activity.sendBroadcast(unplugged.putExtra(UsbManager.EXTRA_DEVICE, device));
        assertEquals("未连接", script.nextText());
        assertFalse(slot.getConnState());
        // A toast confirms the disconnect once the main looper runs it.
        waitFor(() -> "断开连接成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
