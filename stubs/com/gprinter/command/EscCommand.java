// Stand-in replacing the printer SDK's ESC/POS command builder, written from the public ESC/POS
// command reference.
package com.gprinter.command;

import android.graphics.Bitmap;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {

    static final Charset GB = Charset.forName("GB18030");

    public enum FONT {
        FONTA(0), FONTB(1);
        final byte value;
        FONT(int value) { this.value = (byte) value; }
    }

    public enum ENABLE {
        OFF(0), ON(1);
        final byte value;
        ENABLE(int value) { this.value = (byte) value; }
    }

    public enum JUSTIFICATION {
        LEFT(0), CENTER(1), RIGHT(2);
        final byte value;
        JUSTIFICATION(int value) { this.value = (byte) value; }
    }

    public enum HRI_POSITION {
        NO_PRINT(0), ABOVE(1), BELOW(2), ABOVE_AND_BELOW(3);
        final byte value;
        HRI_POSITION(int value) { this.value = (byte) value; }
    }

    private final Vector<Byte> command = new Vector<>();

    public Vector<Byte> getCommand() {
        return command;
    }

    private void add(int... values) {
        for (int v : values) {
            command.add((byte) v);
        }
    }

    private void add(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    public void addPrintAndFeedLines(byte n) {
        add(0x1B, 0x64, n);
    }

    public void addSelectPrintModes(FONT font, ENABLE bold, ENABLE underline, ENABLE doubleHeight, ENABLE doubleWidth) {
        add(0x1B, 0x21, font.value | bold.value << 3 | doubleHeight.value << 4 | doubleWidth.value << 5 | underline.value << 7);
    }

    public void addSelectJustification(JUSTIFICATION justification) {
        add(0x1B, 0x61, justification.value);
    }

    public void addText(String text) {
        add(text.getBytes(GB));
    }

    public void addPrintAndLineFeed() {
        add(0x0A);
    }

    // GS v 0: raster bit image, 1 bit = black dot, MSB = leftmost pixel.
    public void addRastBitImage(Bitmap bitmap, int width, int mode) {
        byte[][] rows = toMono(bitmap, width);
        int wb = rows[0].length;
        int h = rows.length;
        add(0x1D, 0x76, 0x30, mode, wb, wb >> 8, h, h >> 8);
        for (byte[] row : rows) {
            add(row);
        }
    }

    public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) {
        add(0x1D, 0x48, position.value);
    }

    public void addSetBarcodeHeight(byte height) {
        add(0x1D, 0x68, height);
    }

    public void addSetBarcodeWidth(byte width) {
        add(0x1D, 0x77, width);
    }

    // Selects code set B; a literal '{' must be sent as "{{" in GS k format B.
    public String genCode128(String data) {
        return "{B" + data.replace("{", "{{");
    }

    public void addCODE128(String data) {
        byte[] bytes = data.getBytes(GB);
        add(0x1D, 0x6B, 73, bytes.length);
        add(bytes);
    }

    public void addSelectErrorCorrectionLevelForQRCode(byte n) {
        add(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, n);
    }

    public void addSelectSizeOfModuleForQRCode(byte n) {
        add(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, n);
    }

    public void addStoreQRCodeData(String data) {
        byte[] bytes = data.getBytes(GB);
        int len = bytes.length + 3;
        add(0x1D, 0x28, 0x6B, len, len >> 8, 0x31, 0x50, 0x30);
        add(bytes);
    }

    public void addPrintQRCode() {
        add(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30);
    }

    public void addGeneratePlus(LabelCommand.FOOT foot, byte t1, byte t2) {
        add(0x1B, 0x70, foot.value, t1, t2);
    }

    public void addGeneratePluseAtRealtime(LabelCommand.FOOT foot, byte t) {
        add(0x10, 0x14, 0x01, foot.value, t);
    }

    // GS V 1: partial cut.
    public void addCutPaper() {
        add(0x1D, 0x56, 0x01);
    }

    public void addUserCommand(byte[] bytes) {
        add(bytes);
    }

    // Shared by all builders: scales the bitmap to width (keeping the aspect ratio) and packs it
    // into rows of whole bytes, MSB first, where a 1 bit is a black pixel (alpha >= 128 and
    // luminance 0.299R + 0.587G + 0.114B below 128). A width of 0 or less keeps the own width.
    static byte[][] toMono(Bitmap bitmap, int width) {
        int w = width > 0 ? width : bitmap.getWidth();
        if (w != bitmap.getWidth()) {
            int scaled = Math.max(1, Math.round((float) bitmap.getHeight() * w / bitmap.getWidth()));
            bitmap = Bitmap.createScaledBitmap(bitmap, w, scaled, true);
        }
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[][] rows = new byte[h][(w + 7) / 8];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                int lum = 299 * (p >> 16 & 0xFF) + 587 * (p >> 8 & 0xFF) + 114 * (p & 0xFF);
                if (p >>> 24 >= 128 && lum < 128000) {
                    rows[y][x >> 3] |= (byte) (0x80 >> (x & 7));
                }
            }
        }
        return rows;
    }
}
