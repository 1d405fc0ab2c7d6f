/*
 * Runs jsmethod_connectSerialPort through the SerialPortList screen that the module starts for a
 * result. confirm writes a drivers file and points SerialPortList's static driversFile and
 * devFolder at a temporary folder. It then builds the started screen with Robolectric, picks a
 * baud rate position, clicks confirm and hands the result to module.onActivityResult. The first
 * test needs socat and stty on the host. socat links a pseudo-terminal at ttyS0 in that folder and
 * bridges it to a local TCP socket, whose streams feed a ThermalPrinter, so bytes the module
 * writes to the serial path reach the printer. The second test offers no device and expects only a
 * toast.
 */
package com.dorrobex.zhaofei.xprinterplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.ThermalPrinter;

/** connectSerialPort through its screen, on a pseudo-terminal that socat bridges to a printer. */
public class SerialPortConnectTest extends ModuleTestBase {

    /**
     * A new folder for each test serves as the device folder and also holds the drivers file;
     * JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder dev = new TemporaryFolder();

    /** The module's serial screen on this folder, with these drivers; confirmed at that rate. */
    private void confirm(String drivers, int rate) throws Exception {
        // newFile fails if the file already exists, so confirm can run only once per test.
        File driversFile = dev.newFile("drivers");
        Files.writeString(driversFile.toPath(), drivers);
        // These are static fields of SerialPortList, set before the screen is built, and each call
        // points them at this test's folder.
        SerialPortList.driversFile = driversFile.getPath();
        SerialPortList.devFolder = dev.getRoot().getPath();
        // This is present only after the module has started the screen for a result, so
        // jsmethod_connectSerialPort must be called before confirm.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // After the screen is built, its spinner is set to position rate, which is not a baud
        // value: position 4 gives the 115200 that the first test checks.
        SerialPortList screen = Robolectric.buildActivity(SerialPortList.class, started.intent).setup().get();
        ((Spinner) screen.findViewById(R.id.sp_baudrate)).setSelection(rate);
        screen.findViewById(R.id.btn_confirm).performClick();
        // The screen's result code and intent are passed to the module as Android would deliver
        // them.
        module.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void connectSerialPortConnectsThePickedPathAndPrintsOverIt() throws Exception {
        // The pty link is created inside the device folder under the name ttyS0.
        String path = dev.getRoot() + "/ttyS0";
        // Port 0 takes any free port, and only the loopback address is bound.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // socat makes a raw, non-echoing pseudo-terminal, links it at path and joins it to
            // this server, so bytes written to path arrive on the accepted socket.
            Process socat = new ProcessBuilder("socat", "pty,link=" + path + ",raw,echo=0", "tcp:127.0.0.1:" + server.getLocalPort()).start();
            try {
                // If socat never connects, the test fails after 10 s instead of hanging.
                server.setSoTimeout(10000);
                Socket socket = server.accept();
                ThermalPrinter printer = new ThermalPrinter(ThermalPrinter.Language.ESC, socket.getInputStream(), socket.getOutputStream());
                // socat creates the link on its own, so the test waits for the link before
                // connecting.
                waitFor(() -> new File(path).exists());
                Script script = new Script();
                module.jsmethod_connectSerialPort(call(script, "{}"));
                // The lines use the /proc/tty/drivers layout of name, device prefix, major number,
                // minor range and type.
                confirm("/dev/tty /dev/tty 5 0 system:/dev/tty\nserial /dev/ttyS 4 64-111 serial\n", 4);
                // "Connecting" is reported first, then a ret object with the connected message and
                // the port's type, path and rate.
                assertEquals("连接中", script.nextText());
                JSONObject ret = script.next().getJSONObject("ret");
                assertEquals("已连接", ret.getString("message"));
                // The JSON text escapes each / as \/, so the expected path is escaped the same
                // way.
                assertEquals("{\"type\":\"SERIALPORT\",\"path\":\"" + path.replace("/", "\\/") + "\",\"baudrate\":115200}", ret.getJSONObject("data").toString());
                // stty reads the rate set on the pty, which shows that the module applied 115200
                // to the device.
                Process speed = new ProcessBuilder("stty", "-F", path, "speed").start();
                assertEquals("115200", new String(speed.getInputStream().readAllBytes()).trim());
                Script print = new Script();
                module.jsmethod_printReceipt(call(print, "{rows:[{lineType:'text',data:'serial receipt'}]}"));
                assertEquals("true", print.nextText());
                // The text is ASCII, so its plain bytes equal its GB18030 bytes.
                waitFor(() -> containsInOrder(printer.received(), "serial receipt".getBytes()));
            } finally {
                // Stops socat whether or not the checks passed.
                socat.destroy();
            }
        }
    }

    @Test
    public void withoutSerialDeviceTheScreenSaysSoAndNothingConnects() throws Exception {
        Script script = new Script();
        module.jsmethod_connectSerialPort(call(script, "{}"));
        // Only the serial driver line is given and no ttyS device exists in the folder, so the
        // screen has nothing to offer.
        confirm("serial /dev/ttyS 4 64-111 serial\n", 0);
        // Running the main looper lets the posted toast show.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("没有串口设备", ShadowToast.getTextOfLatestToast());
        // No callback reaches the script, and slot 0 of the managers stays null.
        assertTrue(script.isEmpty());
        assertNull(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0]);
    }
}
