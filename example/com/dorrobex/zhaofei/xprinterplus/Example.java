package com.dorrobex.zhaofei.xprinterplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import standin.ThermalPrinter;

/**
 * The start: does the engine's part and no more. It opens a page Activity, puts the module on it,
 * then runs the calls of a JSON file (-Dcalls=..., default example/calls.json) one after the other,
 * printing each callback and each message shown to the user as it arrives. The printer is the
 * printer stand-in (-Dprinter=ESC, TSC or CPCL) behind Robolectric's Bluetooth socket, whatever
 * address a connect call names.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** A call is done once nothing has come back for this long (a connect may ask three times). */
    private static final long QUIET = 2 * DeviceConnFactoryManager.QUERY_TIMEOUT + 1000;

    private final AtomicLong lastAnswer = new AtomicLong();
    private ThermalPrinter printer;
    private int toasts;

    @Test
    public void run() throws Exception {
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls", "example/calls.json"))), StandardCharsets.UTF_8));
        ThermalPrinter.Language language = ThermalPrinter.Language.valueOf(System.getProperty("printer", "ESC"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XPrinterPlusModule module = new XPrinterPlusModule(new UZWebView(activity));
        for (int i = 0; i < calls.length(); i++) {
            final String method = calls.getJSONObject(i).getString("method");
            JSONObject params = calls.getJSONObject(i).optJSONObject("params");
            UZModuleContext context = new UZModuleContext(params, (ret, err, done) -> {
                System.out.println(method + ": " + (err == null ? "success " + ret : "error " + ret + " " + err));
                lastAnswer.set(System.currentTimeMillis());
            });
            if (method.startsWith("connectBle")) {
                language = printer == null ? language : printer.getLanguage();
                printer = newPrinter(language);
            }
            lastAnswer.set(System.currentTimeMillis());
            Method sync = find("jsmethod_" + method + (method.endsWith("_sync") ? "" : "_sync"));
            if (sync != null) {
                System.out.println(method + ": " + sync.invoke(module, context));
            } else if (find("jsmethod_" + method) != null) {
                find("jsmethod_" + method).invoke(module, context);
                settle();
            } else {
                System.out.println(method + ": no such method");
            }
        }
        module.onClean();
    }

    private static Method find(String name) {
        try {
            return XPrinterPlusModule.class.getMethod(name, UZModuleContext.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** A printer switched on behind a new Bluetooth socket. */
    private static ThermalPrinter newPrinter(ThermalPrinter.Language language) throws Exception {
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:00")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        return new ThermalPrinter(language, shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    /** Lets broadcasts and toasts through until the call has gone quiet. */
    private void settle() throws InterruptedException {
        while (System.currentTimeMillis() - lastAnswer.get() < QUIET) {
            shadowOf(Looper.getMainLooper()).idle();
            if (toasts < ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("shown to the user: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(20);
        }
    }
}
