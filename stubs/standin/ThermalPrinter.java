// Stand-in for a device: a thermal printer on any pair of streams (a Bluetooth socket, a USB
// connection, a TCP socket or a pseudo-terminal). It keeps every byte it receives, answers the status
// query of its current language with one status byte, stays silent to the other languages' queries,
// and changes language on the mode-switch command.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class ThermalPrinter {

    public enum Language {
        ESC, TSC, CPCL
    }

    public enum Condition {
        FINE, PAPER_OUT, COVER_OPEN
    }

    private static final byte[] ESC_STATUS = {0x10, 0x04, 0x02};
    private static final byte[] ESC_PAPER_STATUS = {0x1d, 0x72, 0x01};
    private static final byte[] TSC_STATUS = {0x1b, '!', '?'};
    private static final byte[] CPCL_STATUS = {0x1b, 0x68};
    private static final byte[] MODE_SWITCH = {0x1f, 0x1b, 0x1f, 0x4d};
    private static final byte[][] COMMANDS = {ESC_STATUS, ESC_PAPER_STATUS, TSC_STATUS, CPCL_STATUS, MODE_SWITCH};

    private final InputStream fromHost;
    private final OutputStream toHost;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile Language language;
    private volatile Condition condition = Condition.FINE;
    private int scanned;

    /** Starts reading what the host sends at once. */
    public ThermalPrinter(Language language, InputStream fromHost, OutputStream toHost) {
        this.language = language;
        this.fromHost = fromHost;
        this.toHost = toHost;
        Thread thread = new Thread(this::run, "ThermalPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    public Language getLanguage() {
        return language;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    /** Every byte received so far. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /** Drops the connection, as a printer switched off does. */
    public void disconnect() throws IOException {
        toHost.close();
        fromHost.close();
    }

    private void run() {
        byte[] buffer = new byte[1024];
        try {
            for (int len; (len = fromHost.read(buffer)) >= 0; ) {
                synchronized (this) {
                    received.write(buffer, 0, len);
                    scan(received.toByteArray());
                }
            }
        } catch (IOException e) {
            // the host closed the connection
        }
    }

    /** Obeys each whole command found since the last scan; a command cut in two waits for the rest. */
    private void scan(byte[] data) {
        int i = scanned;
        outer:
        while (i < data.length) {
            for (byte[] command : COMMANDS) {
                int length = command == MODE_SWITCH ? command.length + 1 : command.length;
                int available = Math.min(length, data.length - i);
                if (!Arrays.equals(data, i, i + Math.min(available, command.length), command, 0, Math.min(available, command.length))) {
                    continue;
                }
                if (available < length) {
                    break outer;
                }
                obey(command, data[i + command.length - 1 + (command == MODE_SWITCH ? 1 : 0)]);
                i += length;
                continue outer;
            }
            i++;
        }
        scanned = i;
    }

    private void obey(byte[] command, byte last) {
        if (command == MODE_SWITCH) {
            if (last >= 0 && last < Language.values().length) {
                language = Language.values()[last];
            }
        } else if (command == ESC_STATUS && language == Language.ESC) {
            answer(0x12 | (condition == Condition.PAPER_OUT ? 0x20 : 0) | (condition == Condition.COVER_OPEN ? 0x04 : 0));
        } else if (command == ESC_PAPER_STATUS && language == Language.ESC) {
            answer(condition == Condition.PAPER_OUT ? 0x0c : 0);
        } else if (command == TSC_STATUS && language == Language.TSC) {
            answer((condition == Condition.PAPER_OUT ? 0x04 : 0) | (condition == Condition.COVER_OPEN ? 0x01 : 0));
        } else if (command == CPCL_STATUS && language == Language.CPCL) {
            answer((condition == Condition.PAPER_OUT ? 0x02 : 0) | (condition == Condition.COVER_OPEN ? 0x04 : 0));
        }
    }

    private void answer(int status) {
        try {
            toHost.write(status);
            toHost.flush();
        } catch (IOException e) {
            // nobody reads any more
        }
    }
}
