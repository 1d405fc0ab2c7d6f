// Stand-in replacing the printer SDK's TSPL label command builder, written from the public TSPL
// command reference.
package com.gprinter.command;

import android.graphics.Bitmap;

import java.util.Vector;

public class LabelCommand {

    public enum DIRECTION {
        FORWARD(0), BACKWARD(1);
        final int value;
        DIRECTION(int value) { this.value = value; }
    }

    public enum MIRROR {
        NORMAL(0), MIRROR(1);
        final int value;
        MIRROR(int value) { this.value = value; }
    }

    public enum FONTTYPE {
        SIMPLIFIED_CHINESE("TSS24.BF2");
        final String value;
        FONTTYPE(String value) { this.value = value; }
    }

    public enum ROTATION {
        ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);
        final int value;
        ROTATION(int value) { this.value = value; }
    }

    public enum FONTMUL {
        MUL_1(1), MUL_2(2), MUL_3(3), MUL_4(4), MUL_5(5), MUL_6(6), MUL_7(7), MUL_8(8), MUL_9(9), MUL_10(10);
        final int value;
        FONTMUL(int value) { this.value = value; }
    }

    public enum BITMAP_MODE {
        OVERWRITE(0);
        final int value;
        BITMAP_MODE(int value) { this.value = value; }
    }

    public enum EEC {
        LEVEL_L("L"), LEVEL_M("M"), LEVEL_Q("Q"), LEVEL_H("H");
        final String value;
        EEC(String value) { this.value = value; }
    }

    public enum BARCODETYPE {
        CODE128("128");
        final String value;
        BARCODETYPE(String value) { this.value = value; }
    }

    public enum READABEL {
        DISABLE(0), EANBEL(1);
        final int value;
        READABEL(int value) { this.value = value; }
    }

    public enum FOOT {
        F2(0), F5(1);
        final byte value;
        FOOT(int value) { this.value = (byte) value; }
    }

    private final Vector<Byte> command = new Vector<>();

    public Vector<Byte> getCommand() {
        return command;
    }

    private void add(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    private void line(String s) {
        add((s + "\r\n").getBytes(EscCommand.GB));
    }

    // TSPL escapes a double quote inside a quoted string as \["].
    private static String quote(String s) {
        return "\"" + s.replace("\"", "\\[\"]") + "\"";
    }

    public void addSize(int width, int height) {
        line("SIZE " + width + " mm," + height + " mm");
    }

    public void addGap(int gap) {
        line("GAP " + gap + " mm,0 mm");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        line("DIRECTION " + direction.value + "," + mirror.value);
    }

    public void addReference(int x, int y) {
        line("REFERENCE " + x + "," + y);
    }

    public void addTear(EscCommand.ENABLE enable) {
        line("SET TEAR " + enable.name());
    }

    public void addCls() {
        line("CLS");
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xmul, FONTMUL ymul, String text) {
        line("TEXT " + x + "," + y + "," + quote(font.value) + "," + rotation.value + "," + xmul.value + ","
                + ymul.value + "," + quote(text));
    }

    // TSPL bitmap data: 0 bit = black dot, 1 bit = white, MSB = leftmost pixel.
    public void addBitmap(int x, int y, BITMAP_MODE mode, int width, Bitmap bitmap) {
        byte[][] rows = EscCommand.toMono(bitmap, width);
        add(("BITMAP " + x + "," + y + "," + rows[0].length + "," + rows.length + "," + mode.value + ",")
                .getBytes(EscCommand.GB));
        for (byte[] row : rows) {
            for (byte b : row) {
                command.add((byte) ~b);
            }
        }
        line("");
    }

    public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String data) {
        line("QRCODE " + x + "," + y + "," + level.value + "," + cellWidth + ",A," + rotation.value + "," + quote(data));
    }

    public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable, ROTATION rotation, String data) {
        line("BARCODE " + x + "," + y + "," + quote(type.value) + "," + height + "," + readable.value + ","
                + rotation.value + ",2,2," + quote(data));
    }

    public void addBar(int x, int y, int width, int height) {
        line("BAR " + x + "," + y + "," + width + "," + height);
    }

    public void addPrint(int n) {
        line("PRINT " + n);
    }

    public void addSound(int level, int interval) {
        line("SOUND " + level + "," + interval);
    }

    public void addCashdrwer(FOOT foot, int t1, int t2) {
        line("CASHDRAWER " + foot.value + "," + t1 + "," + t2);
    }
}
