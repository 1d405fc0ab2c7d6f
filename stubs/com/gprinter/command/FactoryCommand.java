// Stand-in replacing the printer SDK's factory command builder (self-test and command-language
// switch); the self-tests are written from the public ESC/POS and TSPL command references.
package com.gprinter.command;

import java.nio.charset.StandardCharsets;

public class FactoryCommand {

    // Declaration order gives the mode byte of changPrinterMode: ESC 0, TSC 1, CPCL 2.
    public enum printerMode {
        ESC, TSC, CPCL
    }

    // ESC: GS ( A 02 00 00 02 (test print, self-test page); TSC: SELFTEST; CPCL has no such
    // command, so null.
    public static byte[] printSelfTest(printerMode mode) {
        if (mode == printerMode.ESC) {
            return new byte[] {0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02};
        }
        if (mode == printerMode.TSC) {
            return "SELFTEST\r\n".getBytes(StandardCharsets.US_ASCII);
        }
        return null;
    }

    // No public reference defines a language switch: this is the replacement's own fixed command
    // (1F 1B 1F 4D n), which the printer stand-in obeys.
    public static byte[] changPrinterMode(printerMode mode) {
        return new byte[] {0x1F, 0x1B, 0x1F, 0x4D, (byte) mode.ordinal()};
    }
}
