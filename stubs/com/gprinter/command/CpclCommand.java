// Stand-in replacing the printer SDK's CPCL command builder, written from the public CPCL command
// reference.
package com.gprinter.command;

import android.graphics.Bitmap;

import java.util.Vector;

public class CpclCommand {

    public enum ALIGNMENT {
        LEFT, CENTER, RIGHT
    }

    public enum TEXT_FONT {
        FONT_0(0), FONT_1(1), FONT_2(2), FONT_3(3), FONT_4(4), FONT_5(5), FONT_6(6), FONT_7(7), FONT_8(8),
        FONT_10(10), FONT_11(11), FONT_13(13), FONT_20(20), FONT_24(24), FONT_41(41), FONT_42(42), FONT_43(43),
        FONT_44(44), FONT_45(45), FONT_46(46), FONT_47(47), FONT_48(48), FONT_49(49), FONT_55(55);
        final int value;
        TEXT_FONT(int value) { this.value = value; }
    }

    public enum COMMAND {
        BARCODE("BARCODE");
        final String value;
        COMMAND(String value) { this.value = value; }
    }

    public enum CPCLBARCODETYPE {
        CODE128("128");
        final String value;
        CPCLBARCODETYPE(String value) { this.value = value; }
    }

    private static final String HEX = "0123456789ABCDEF";

    private final Vector<Byte> command = new Vector<>();

    public Vector<Byte> getCommand() {
        return command;
    }

    private void line(String s) {
        for (byte b : (s + "\r\n").getBytes(EscCommand.GB)) {
            command.add(b);
        }
    }

    public void addInitializePrinter(int height, int qty) {
        line("! 0 200 200 " + height + " " + qty);
    }

    public void addJustification(ALIGNMENT alignment) {
        line(alignment.name());
    }

    public void addSetmag(int w, int h) {
        line("SETMAG " + w + " " + h);
    }

    public void addText(TEXT_FONT font, int x, int y, String text) {
        line("TEXT " + font.value + " 0 " + x + " " + y + " " + text);
    }

    // EG hex data: 1 bit = black dot, MSB = leftmost pixel, upper-case hex.
    public void addEGraphics(int x, int y, int width, Bitmap bitmap) {
        byte[][] rows = EscCommand.toMono(bitmap, width);
        StringBuilder sb = new StringBuilder("EG " + rows[0].length + " " + rows.length + " " + x + " " + y + " ");
        for (byte[] row : rows) {
            for (byte b : row) {
                sb.append(HEX.charAt(b >> 4 & 0xF)).append(HEX.charAt(b & 0xF));
            }
        }
        line(sb.toString());
    }

    public void addBarcodeText(int font, int offset) {
        line("BARCODE-TEXT " + font + " 0 " + offset);
    }

    public void addBarcode(COMMAND command, CPCLBARCODETYPE type, int height, int x, int y, String data) {
        line(command.value + " " + type.value + " 1 1 " + height + " " + x + " " + y + " " + data);
    }

    public void addBQrcode(int x, int y, String data) {
        line("B QR " + x + " " + y + " M 2 U 6");
        line("MA," + data);
        line("ENDQR");
    }

    public void addPrint() {
        line("PRINT");
    }
}
