/*
 * Checks the bytes that the module's print calls send to a ThermalPrinter, which connectBluetooth
 * sets to the ESC, TSC or CPCL language, with one test per entry point. Each print test first
 * notes how many bytes the printer already holds, then makes the js call with a row list and
 * expects "true" as the callback text. It then waits in after until a closing byte sequence
 * arrives and asserts that the expected commands appear in that order. writeLogo puts the same 9 x
 * 2 picture in the activity's files before any image row is printed, so all three languages encode
 * one known bitmap.
 */
package com.dorrobex.zhaofei.xprinterplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Test;

import standin.ThermalPrinter;

public class PrintTest extends ModuleTestBase {

    /**
     * GB18030 is the charset that EscCommand.GB gives to all three builders, so Chinese text built
     * here matches the bytes they send.
     */
    private static byte[] text(String text) {
        return text.getBytes(Charset.forName("GB18030"));
    }

    /** What the printer got after the call's callback, once its last bytes have arrived. */
    private static byte[] after(ThermalPrinter printer, int sent, byte[] last) throws InterruptedException {
        // Only bytes after index sent are searched, so output from connecting or from an earlier
        // job cannot end the wait.
        waitFor(() -> containsInOrder(Arrays.copyOfRange(printer.received(), sent, printer.received().length), last));
        // received() is read again after the wait, so the result holds everything up to and
        // including last.
        return Arrays.copyOfRange(printer.received(), sent, printer.received().length);
    }

    /** A 9 x 2 picture, black at its top left and bottom right, in the app's files as fs://logo.png. */
    private void writeLogo() throws Exception {
        // Nine pixels make (9 + 7) / 8 = 2 bytes per row. Row 0 packs to 0x80 0x00, and row 1,
        // whose pixel 8 sits in byte 1 at bit 0x80, packs to 0x00 0x80; these are the image bytes
        // that every test expects.
        Bitmap image = Bitmap.createBitmap(9, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.BLACK);
        image.setPixel(8, 1, Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "logo.png"))) {
            // PNG is lossless, so the two black pixels come back unchanged when the file is
            // decoded; the quality value 100 is ignored for PNG.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void printReceiptSendsTheRowsInOrderAndEndsWithTheStatusQuery() throws Exception {
        ThermalPrinter printer = connectBluetooth(ThermalPrinter.Language.ESC, new Script());
        writeLogo();
        // From here on, bytes sent while connecting are left out of every check.
        int sent = printer.received().length;
        Script script = new Script();
        module.jsmethod_printReceipt(call(script, "{rows:["
                + "{lineType:'style',data:[1,1]},{lineType:'align',data:'right'},{lineType:'text',data:'小票'},"
                + "{lineType:'lineFeed'},{lineType:'image',data:'fs://logo.png'},{lineType:'qrcode',data:'abc'},"
                + "{lineType:'lines',data:3},{lineType:'cutPaper'}]}"));
        assertEquals("true", script.nextText());
        // The job counts as finished once GS r 1 arrives.
        byte[] got = after(printer, sent, bytes(0x1d, 0x72, 0x01));
        // ESC ! 0x09 is 0x01 | 0x08, which addSelectPrintModes builds from FONTB with bold ON, and
        // ESC a 2 is right alignment. The raster header carries mode 0, 2 bytes wide and 2 rows
        // high, and the QR store length is 3 + 3 data bytes = 6. ESC d 3 feeds three lines and GS
        // V 1 cuts.
        assertTrue(containsInOrder(got, bytes(0x1b, 0x21, 0x09), bytes(0x1b, 0x61, 0x02), text("小票"), bytes(0x0a),
                bytes(0x1d, 0x76, 0x30, 0x00, 0x02, 0x00, 0x02, 0x00, 0x80, 0x00, 0x00, 0x80),
                bytes(0x1d, 0x28, 0x6b, 0x06, 0x00, 0x31, 0x50, 0x30, 'a', 'b', 'c', 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30),
                bytes(0x1b, 0x64, 0x03), bytes(0x1d, 0x56, 0x01)));
        // The status query must be the last three bytes received, with nothing after it.
        assertArrayEquals(bytes(0x1d, 0x72, 0x01), Arrays.copyOfRange(got, got.length - 3, got.length));
    }

    @Test
    public void printLabelSendsTsplLinesAndOpensTheDrawerUnlessTold() throws Exception {
        ThermalPrinter printer = connectBluetooth(ThermalPrinter.Language.TSC, new Script());
        writeLogo();
        int sent = printer.received().length;
        Script script = new Script();
        module.jsmethod_printLabel(call(script, "{rows:[{lineType:'size',width:60,height:40},{lineType:'cls'},"
                + "{lineType:'text',x:10,y:20,xscal:2,data:'标签'},{lineType:'image',x:1,y:2,data:'fs://logo.png'},{lineType:'qrcode',data:'q'},"
                + "{lineType:'code128',data:'123'},{lineType:'bar',x:1,y:2,width:3,height:4}]}"));
        assertEquals("true", script.nextText());
        // openBox is not given, so the drawer command is expected and the wait lasts until it
        // arrives.
        byte[] got = after(printer, sent, text("CASHDRAWER 1,255,255\r\n"));
        // xscal 2 becomes x multiplier 2 with y multiplier 1. BITMAP declares 2 bytes by 2 rows,
        // followed by the logo's 80 00 00 80 inverted to 7F FF FF 7F, because TSPL marks black
        // with 0. The QR and barcode rows give no x or y and come out at 250,80 and 20,250. PRINT
        // 1 and SOUND 2,100 follow the rows.
        assertTrue(containsInOrder(got, text("SIZE 60 mm,40 mm\r\nCLS\r\n"), text("TEXT 10,20,\"TSS24.BF2\",0,2,1,\"标签\"\r\n"),
                text("BITMAP 1,2,2,2,0,"), bytes(0x7f, 0xff, 0xff, 0x7f, '\r', '\n'),
                text("QRCODE 250,80,L,5,A,0,\"q\"\r\n"), text("BARCODE 20,250,\"128\",100,1,0,2,2,\"123\"\r\n"),
                text("BAR 1,2,3,4\r\nPRINT 1\r\nSOUND 2,100\r\n")));

        // A fresh count for the second job on the same connection.
        sent = printer.received().length;
        module.jsmethod_printLabel(call(script, "{openBox:false,rows:[{lineType:'cls'}]}"));
        assertEquals("true", script.nextText());
        // No drawer command is expected here, so the wait ends at SOUND.
        got = after(printer, sent, text("SOUND 2,100\r\n"));
        // Only the bytes gathered up to SOUND are searched for a drawer command.
        assertFalse(containsInOrder(got, text("CASHDRAWER")));
    }

    @Test
    public void printCpclSendsAPageClosedByPrint() throws Exception {
        ThermalPrinter printer = connectBluetooth(ThermalPrinter.Language.CPCL, new Script());
        writeLogo();
        int sent = printer.received().length;
        Script script = new Script();
        module.jsmethod_printCpcl(call(script, "{rows:[{lineType:'initPrinter',height:400},"
                + "{lineType:'text',x:5,y:6,fontSize:55,data:'面单'},{lineType:'image',x:7,y:8,data:'fs://logo.png'},"
                + "{lineType:'code128',x:1,y:2,height:50,data:'99'},"
                + "{lineType:'qrcode',x:3,y:4,data:'url'}]}"));
        assertEquals("true", script.nextText());
        // The CPCL page counts as complete once its closing PRINT line arrives.
        byte[] got = after(printer, sent, text("PRINT\r\n"));
        // The header holds height 400 and quantity 1. EG gives 2 bytes by 2 rows at 7,8, followed
        // by the hex of both logo rows, 8000 then 0080. The barcode row's x, y and height land in
        // the BARCODE line, and the QR text goes on its own MA line.
        assertTrue(containsInOrder(got, text("! 0 200 200 400 1\r\n"), text("TEXT 55 0 5 6 面单\r\n"), text("EG 2 2 7 8 80000080\r\n"),
                text("BARCODE 128 1 1 50 1 2 99\r\n"), text("B QR 3 4 M 2 U 6\r\nMA,url\r\nENDQR\r\n")));
    }

    @Test
    public void printTestSendsTheSelfTestOfTheLanguageAndRefusesCpcl() throws Exception {
        ThermalPrinter printer = connectBluetooth(ThermalPrinter.Language.TSC, new Script());
        Script script = new Script();
        module.jsmethod_printTest(call(script, "{}"));
        assertEquals("true", script.nextText());
        // The search starts at byte 0 of this printer's input, and the TSC self-test is the
        // SELFTEST line.
        after(printer, 0, text("SELFTEST\r\n"));

        // The printer is reconnected in ESC, and the same script takes the next answers.
        printer = connectBluetooth(ThermalPrinter.Language.ESC, new Script());
        module.jsmethod_printTest(call(script, "{}"));
        assertEquals("true", script.nextText());
        after(printer, 0, bytes(0x1d, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02));

        // FactoryCommand.printSelfTest has no command for CPCL, and the call is refused with a
        // text instead of true.
        connectBluetooth(ThermalPrinter.Language.CPCL, new Script());
        module.jsmethod_printTest(call(script, "{}"));
        assertEquals("请选择正确的打印机指令", script.nextText());
    }

    @Test
    public void setPrinterCommandTypeSwitchesTheLanguageAndClosesThePort() throws Exception {
        // This script is kept so the connection callback can be read after the switch.
        Script connect = new Script();
        ThermalPrinter printer = connectBluetooth(ThermalPrinter.Language.ESC, connect);
        Script script = new Script();
        // On an ESC printer, commandType 2 asks for the mode the printer is already in and is
        // refused with a text; commandType 3 matches no mode at all.
        module.jsmethod_setPrinterCommandType(call(script, "{commandType:2}"));
        assertEquals("打印机已处于票据模式，无需切换！", script.nextText());
        module.jsmethod_setPrinterCommandType(call(script, "{commandType:3}"));
        assertEquals("commandType设置错误", script.nextText());

        // commandType 1 selects TSC. The module sends changPrinterMode's 1F 1B 1F 4D 01, whose
        // last byte is TSC's ordinal, and the connection is then reported closed.
        module.jsmethod_setPrinterCommandType(call(script, "{commandType:1}"));
        assertEquals("true", script.nextText());
        after(printer, 0, bytes(0x1f, 0x1b, 0x1f, 0x4d, 0x01));
        // The printer applies the switch on its own side, so the new language is polled with
        // waitFor rather than checked once.
        waitFor(() -> printer.getLanguage() == ThermalPrinter.Language.TSC);
        // The connect script's next text is the not-connected message, and slot 0 of the managers
        // no longer reports a connection.
        assertEquals("未连接", connect.nextText());
        assertFalse(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0].getConnState());
    }

    @Test
    public void printJobsRefuseMissingRowsAnotherLanguageAndNoPrinter() throws Exception {
        Script script = new Script();
        // No printer is connected yet, so even a CPCL job with an empty row list gets the
        // connect-first text.
        module.jsmethod_printCpcl(call(script, "{rows:[]}"));
        assertEquals("请先连接打印机", script.nextText());
        connectBluetooth(ThermalPrinter.Language.ESC, new Script());
        // A receipt call without rows gets the empty-content text.
        module.jsmethod_printReceipt(call(script, "{}"));
        assertEquals("打印内容不能为空", script.nextText());
        // A label job on an ESC printer gets the wrong-command text, the same text as the CPCL
        // self-test.
        module.jsmethod_printLabel(call(script, "{rows:[]}"));
        assertEquals("请选择正确的打印机指令", script.nextText());
    }
}
