package com.dorrobex.zhaofei.xprinterplus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.ThermalPrinter;

/** The engine's part: a page Activity, the module on it, and scripts whose callbacks are recorded. */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {

    protected static final String MAC = "00:11:22:33:44:55";
    /**
     * The limit is in milliseconds and is shared by next and waitFor.
     */
    private static final long TIMEOUT = 10000;

    protected Activity activity;
    protected XPrinterPlusModule module;

    @Before
    public void setUpModule() {
        // The adapter is enabled before the module is built, so the Bluetooth paths find it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new XPrinterPlusModule(new UZWebView(activity));
    }

    @After
    public void cleanModule() {
        module.onClean();
        // The array is filled in place, which clears the slots for any code that reads them
        // through getDeviceConnFactoryManagers.
        Arrays.fill(DeviceConnFactoryManager.getDeviceConnFactoryManagers(), null);
    }

    /** A script-side callback: each answer is {"ret":..., "err":...}, err absent on success. */
    protected static class Script implements UZModuleContext.Callback {

        private final LinkedBlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();

        @Override
        public void onResult(JSONObject ret, JSONObject err, boolean done) {
            JSONObject answer = new JSONObject();
            try {
                // putOpt skips a null err, so a success answer has no "err" key and nextText falls
                // through to ret.
                answer.put("ret", ret).putOpt("err", err);
            } catch (Exception e) {
                // JSONException is checked, so it is rethrown unchecked to fit the callback's
                // signature.
                throw new AssertionError(e);
            }
            answers.add(answer);
        }

        /** The next answer, the main looper idled meanwhile so that broadcasts arrive. */
        JSONObject next() throws InterruptedException {
            long end = System.currentTimeMillis() + TIMEOUT;
            while (System.currentTimeMillis() < end) {
                // Each round idles the looper and then waits up to 20 ms, which gives roughly 500
                // rounds within ten seconds.
                shadowOf(Looper.getMainLooper()).idle();
                JSONObject answer = answers.poll(20, TimeUnit.MILLISECONDS);
                if (answer != null) {
                    return answer;
                }
            }
            throw new AssertionError("no callback");
        }

        /** The next answer's "msg" for an error, its "message" or "status" otherwise. */
        String nextText() throws InterruptedException {
            JSONObject answer = next();
            JSONObject err = answer.optJSONObject("err");
            JSONObject ret = answer.optJSONObject("ret");
            // An error's msg wins. Otherwise message is used, then status, then "". For example,
            // {"ret":{"status":true}} gives "true", because optString turns the boolean into text.
            return err != null ? err.optString("msg") : ret.optString("message", ret.optString("status"));
        }

        boolean isEmpty() {
            // Idling first delivers any pending main-looper work, so a late callback is counted
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            return answers.isEmpty();
        }
    }

    protected static UZModuleContext call(Script script, String params) throws Exception {
        return new UZModuleContext(new JSONObject(params), script);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each idle, so a condition that never holds fails with
            // "timed out" after about ten seconds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A printer behind a new Robolectric Bluetooth socket (one socket serves every address). */
    protected static ThermalPrinter bluetoothPrinter(ThermalPrinter.Language language) throws Exception {
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        return new ThermalPrinter(language, shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    /** Connects slot 0 to a Bluetooth printer of that language through connectBleByMacAddress. */
    protected ThermalPrinter connectBluetooth(ThermalPrinter.Language language, Script script) throws Exception {
        ThermalPrinter printer = bluetoothPrinter(language);
        module.jsmethod_connectBleByMacAddress(call(script, "{macAddress:'" + MAC + "'}"));
        // A connect must answer "连接中" first, then report success with its message.
        assertTrue(script.nextText().equals("连接中"));
        JSONObject connected = script.next().getJSONObject("ret");
        assertTrue(connected.toString(), connected.getString("message").equals("已连接"));
        // The port in slot 0 shows that the connection was made in that slot.
        assertNotNull(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0].mPort);
        return printer;
    }

    /** Whether the bytes hold each part in this order. */
    protected static boolean containsInOrder(byte[] bytes, byte[]... parts) {
        int from = 0;
        for (byte[] part : parts) {
            int found = -1;
            // Each part is searched for only after the end of the previous match, so parts cannot
            // overlap. For example, with bytes {1,2,1,2} and parts {1,2},{1,2}, the matches are
            // found at 0 and then at 2. An empty parts list returns true.
            for (int i = from; i + part.length <= bytes.length && found < 0; i++) {
                if (Arrays.equals(bytes, i, i + part.length, part, 0, part.length)) {
                    found = i;
                }
            }
            if (found < 0) {
                return false;
            }
            from = found + part.length;
        }
        return true;
    }

    protected static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low eight bits, so 0xff becomes -1, and callers can pass unsigned
            // values and chars.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
