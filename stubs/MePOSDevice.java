/*
 * Stand-in for a MePOS unit, for machines that have none. It is not the unit's firmware: it is a
 * plain model of the unit, written from shared/PROTOCOL.md with its own framing and message code,
 * so that the library's jobs can run and be tested here.
 *
 * Run it with `java stubs/MePOSDevice.java`. It listens on 127.0.0.1, port MEPOS_PORT (default
 * 8080); every TCP connection is one link, and all links share one unit. MEPOS_PRINTER_ID sets the
 * printer id it reports (default 0x24, COGNITIVE). stubs/mepos.sh also makes it reachable as the
 * USB serial port. It prints one line for each thing it does.
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class MePOSDevice {

    static final int STX = 0x02, DLE = 0x10, ESC = 0x1B, GS = 0x1D;

    // Message types
    static final int PING = 0x70, SYS_INFO = 0x7A, CONTROL_STATE = 0x61, SWITCH_DATA = 0x4E, IO_STATE = 0x49,
            RESET = 0x47, ERROR = 0x45;
    // Channels of node 1
    static final int CH_WIFI = 1, CH_PRINTER = 2, CH_DE9 = 4, CH_ADMIN = 8, CH_IO = 0x0B, CH_DRAWER = 0x0C;
    // Error codes
    static final int NOT_IMPLEMENTED = 1, UNACCEPTED_VALUE = 3;

    /** IO line names, as the library's IOValues gives them. */
    static final String[] IO_NAMES = new String[32];

    static {
        String[] diagnostic = {"IO_DIAGNOSTIC_1", "IO_DIAGNOSTIC_2", "IO_DIAGNOSTIC_3", "IO_DIAGNOSTIC_4"};
        for (int i = 0; i < 4; i++) {
            IO_NAMES[2 * i] = diagnostic[i] + "_GREEN";
            IO_NAMES[2 * i + 1] = diagnostic[i] + "_RED";
        }
        IO_NAMES[8] = "IO_COSMETIC_1_GREEN";
        IO_NAMES[9] = "IO_COSMETIC_1_BLUE";
        IO_NAMES[10] = "IO_COSMETIC_1_RED";
        for (int i = 0; i < 3; i++) {
            IO_NAMES[16 + 2 * i] = "IO_DIAGNOSTIC_" + (5 + i) + "_GREEN";
            IO_NAMES[17 + 2 * i] = "IO_DIAGNOSTIC_" + (5 + i) + "_RED";
        }
        IO_NAMES[24] = "IO_COSMETIC_BUTTON";
        IO_NAMES[25] = "IO_WIFI_MODULE";
        IO_NAMES[26] = "IO_USB_HUB";
    }

    // Identity
    final long serialNumber = 20261217;
    final long supplierCode = 77;
    final String fwDocNumber = "D042";
    final String fwArticleCode = "MP-BRN1";
    final String fwRevision = "R01.07a";
    final int[] fwDate = {26, 11, 30, 14, 5, 0};
    final String moduleFirmware = "V1.0.08-standin";
    final String mac;

    // State, guarded by this
    final int printerId;
    int printerStatus = 0;
    boolean printing;
    boolean drawerOpen;
    int ioLines;
    boolean commandMode;
    byte[] storedImage;
    String storedImageSize;
    final Map<String, String> atSettings = new LinkedHashMap<>();
    int leases = 100;
    int nextTag = 1;

    final List<Link> links = new CopyOnWriteArrayList<>();
    final PrinterOutput printer = new PrinterOutput();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    MePOSDevice(int printerId) {
        this.printerId = printerId;
        mac = String.format("AC:CF:23:%02X:%02X:%02X", (serialNumber >> 16) & 0xFF, (serialNumber >> 8) & 0xFF,
                serialNumber & 0xFF);
        restoreModuleDefaults();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(env("MEPOS_PORT", "8080"));
        MePOSDevice unit = new MePOSDevice(Integer.decode(env("MEPOS_PRINTER_ID", "0x24")));
        unit.say("UNIT", String.format("serial %d, supplier %d, FW doc %s, article %s, revision %s, date 20%02d-%02d-%02d %02d:%02d:%02d, printer id 0x%02X",
                unit.serialNumber, unit.supplierCode, unit.fwDocNumber, unit.fwArticleCode, unit.fwRevision,
                unit.fwDate[0], unit.fwDate[1], unit.fwDate[2], unit.fwDate[3], unit.fwDate[4], unit.fwDate[5], unit.printerId));
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            unit.say("UNIT", "listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                Link link = unit.new Link(server.accept());
                unit.links.add(link);
                link.start();
            }
        }
    }

    static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    synchronized void say(String who, String what) {
        String line = String.format("%-8s| %s", who, what);
        System.out.println(line);
        System.out.flush();
        String log = System.getenv("MEPOS_LOG");
        if (log != null) {
            try {
                java.nio.file.Files.writeString(java.nio.file.Path.of(log), line + "\n", StandardCharsets.UTF_8,
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            } catch (Exception e) {
                System.out.println("could not write " + log + ": " + e);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Link layer: STX, length (one byte under 128, else two), message, CRC; 0x02 and 0x10 escaped.

    static int crc(int crc, int b) {
        for (int i = 7; i >= 0; i--) {
            boolean feedback = (((crc >> 15) ^ (b >> i)) & 1) != 0;
            crc = (crc << 1) & 0xFFFF;
            if (feedback) {
                crc ^= 0x1021;
            }
        }
        return crc;
    }

    static byte[] frame(byte[] message) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        int len = message.length;
        if (len < 128) {
            raw.write(len);
        } else {
            raw.write((len & 0xFF) | 0x80);
            raw.write(len >> 7);
        }
        raw.write(message, 0, len);
        int crc = 0;
        for (byte b : raw.toByteArray()) {
            crc = crc(crc, b & 0xFF);
        }
        raw.write(crc >> 8);
        raw.write(crc & 0xFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        for (byte b : raw.toByteArray()) {
            if (b == STX || b == DLE) {
                out.write(DLE);
                out.write(b ^ 0x40);
            } else {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /** Takes the incoming bytes one at a time and gives back each whole message whose CRC is right. */
    static class Deframer {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private boolean inFrame, escaped;

        byte[] take(int b) {
            if (b == STX) {
                inFrame = true;
                escaped = false;
                body.reset();
                return null;
            }
            if (!inFrame) {
                return null;
            }
            if (b == DLE) {
                escaped = true;
                return null;
            }
            if (escaped) {
                b ^= 0x40;
                escaped = false;
            }
            body.write(b);
            byte[] got = body.toByteArray();
            int lengthBytes = (got[0] & 0x80) == 0 ? 1 : 2;
            if (got.length < lengthBytes) {
                return null;
            }
            int len = lengthBytes == 1 ? got[0] : (got[0] & 0x7F) | (got[1] & 0xFF) << 7;
            if (got.length < lengthBytes + len + 2) {
                return null;
            }
            inFrame = false;
            int crc = 0;
            for (int i = 0; i < lengthBytes + len; i++) {
                crc = crc(crc, got[i] & 0xFF);
            }
            if (crc != ((got[lengthBytes + len] & 0xFF) << 8 | (got[lengthBytes + len + 1] & 0xFF))) {
                return null;
            }
            byte[] message = new byte[len];
            System.arraycopy(got, lengthBytes, message, 0, len);
            return message;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Messages: destination, source, type, flags (bit 7 response, bits 0-6 tag), data.

    static byte[] message(int dest, int srce, int type, int flags, byte[] data) {
        byte[] m = new byte[4 + data.length];
        m[0] = (byte) dest;
        m[1] = (byte) srce;
        m[2] = (byte) type;
        m[3] = (byte) flags;
        System.arraycopy(data, 0, m, 4, data.length);
        return m;
    }

    static long word(byte[] data, int offset) {
        long v = 0;
        for (int i = 3; i >= 0; i--) {
            v = v << 8 | (data[offset + i] & 0xFF);
        }
        return v;
    }

    static void putInt(byte[] data, int offset, long value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }

    class Link extends Thread {
        final Socket socket;
        final OutputStream out;

        Link(Socket socket) throws Exception {
            this.socket = socket;
            this.out = socket.getOutputStream();
            setDaemon(true);
        }

        @Override
        public void run() {
            say("LINK", "opened " + socket.getRemoteSocketAddress());
            Deframer deframer = new Deframer();
            try (InputStream in = socket.getInputStream()) {
                int b;
                while ((b = in.read()) != -1) {
                    byte[] m = deframer.take(b);
                    if (m != null && m.length >= 4) {
                        handle(this, m);
                    }
                }
            } catch (Exception e) {
                say("LINK", "error: " + e);
            }
            links.remove(this);
            say("LINK", "closed " + socket.getRemoteSocketAddress());
        }

        void send(byte[] message) {
            try {
                synchronized (out) {
                    out.write(frame(message));
                    out.flush();
                }
            } catch (Exception e) {
                say("LINK", "could not send: " + e);
            }
        }
    }

    /** The response to a command: same type and tag, source and destination swapped. */
    void respond(Link link, byte[] m, byte[] data) {
        link.send(message(m[1], m[0], m[2], 0x80 | (m[3] & 0x7F), data));
    }

    /** A command from the unit, to the node and channel that m came from. */
    synchronized void command(Link link, byte[] m, int type, byte[] data) {
        link.send(message(m[1], m[0], type, nextTag(), data));
    }

    synchronized int nextTag() {
        nextTag = nextTag % 127 + 1;
        return nextTag;
    }

    /** A notification from node 1, channel channel, to the host on every link. */
    void notifyAll(int channel, int type, byte[] data) {
        for (Link link : links) {
            link.send(message(0x00, 0x10 | channel, type, nextTag(), data));
        }
    }

    void error(int channel, int code, String why) {
        say("ERROR", "notifies error " + code + ": " + why);
        notifyAll(channel, ERROR, new byte[]{(byte) code});
    }

    synchronized void handle(Link link, byte[] m) {
        if ((m[3] & 0x80) != 0) {
            return; // the host's answer to a command of ours
        }
        int channel = m[0] & 0x0F, type = m[2] & 0xFF;
        byte[] data = new byte[m.length - 4];
        System.arraycopy(m, 4, data, 0, data.length);
        switch (type) {
            case PING:
                respond(link, m, new byte[0]);
                break;
            case SYS_INFO:
                respond(link, m, sysInfo());
                say("UNIT", "system info sent");
                break;
            case CONTROL_STATE: {
                byte[] state = new byte[18];
                if (channel == CH_DRAWER) {
                    state[6] = (byte) (drawerOpen ? 0x3F : 0x7F);
                    say("DRAWER", "status asked: " + (drawerOpen ? "open" : "closed"));
                } else {
                    state[6] = (byte) (printing ? 0x00 : 0x04);
                    say("PRINTER", "status asked: " + (printing ? "busy" : "free"));
                }
                respond(link, m, state);
                break;
            }
            case SWITCH_DATA:
                switchData(link, m, channel, data);
                break;
            case IO_STATE:
                ioState(channel, data);
                break;
            case RESET:
                if (data.length > 4 && (data[4] == 2 || data[4] == 18)) {
                    commandMode = data[4] == 2;
                    say("WIFI", "network module to " + (commandMode ? "command" : "normal") + " mode");
                }
                break;
            default:
                error(channel, NOT_IMPLEMENTED, String.format("message type 0x%02X not handled", type));
        }
    }

    byte[] sysInfo() {
        byte[] info = new byte[72];
        putInt(info, 7, serialNumber);
        System.arraycopy(fwDocNumber.getBytes(StandardCharsets.US_ASCII), 0, info, 15, 4);
        System.arraycopy(fwArticleCode.getBytes(StandardCharsets.US_ASCII), 0, info, 19, 7);
        System.arraycopy(fwRevision.getBytes(StandardCharsets.US_ASCII), 0, info, 26, 7);
        for (int i = 0; i < 6; i++) {
            info[33 + i] = (byte) fwDate[i];
        }
        putInt(info, 39, supplierCode);
        return info;
    }

    void switchData(Link link, byte[] m, int channel, byte[] data) {
        switch (channel) {
            case CH_PRINTER:
                if (data.length == 0) {
                    printer.flush();
                    if (printing) {
                        say("PRINTER", "job ended");
                    }
                    printing = false;
                    return;
                }
                respond(link, m, new byte[0]);
                if (data.length >= 3 && data[0] == GS && (data[1] == 'I' || data[1] == 'r') && data[2] == 1) {
                    // In ESC/POS, GS r 1 asks for the paper sensor status. This stub answers with
                    // printerStatus, which nothing here ever changes, so it reports 0 every time.
                    int answer = data[1] == 'I' ? printerId : printerStatus;
                    say("PRINTER", String.format("%s asked: 0x%02X", data[1] == 'I' ? "printer id" : "printer status", answer));
                    command(link, m, SWITCH_DATA, new byte[]{(byte) answer});
                } else if (data[0] == ESC && data.length > 1 && "EI-atdim*pJ@3".indexOf(data[1]) < 0) {
                    storeImage(data);
                } else {
                    printer.feed(data);
                }
                break;
            case CH_DRAWER:
                // ESC p in ESC/POS carries a pin number and two pulse times after the command.
                // This stub reads none of them, so every kick acts the same whatever pin or timing
                // the host sends.
                if (data.length >= 2 && data[0] == ESC && data[1] == 'p') {
                    kickDrawer();
                }
                break;
            case CH_DE9:
                respond(link, m, new byte[0]);
                say("SERIAL", "DE9 port sends: " + printable(data));
                break;
            case CH_WIFI:
                if (!commandMode) {
                    say("WIFI", "not in command mode, AT ignored: " + printable(data));
                    return;
                }
                respond(link, m, new byte[0]);
                command(link, m, SWITCH_DATA, atCommand(new String(data, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII));
                break;
            default:
                error(channel, NOT_IMPLEMENTED, "no data channel " + channel);
        }
    }

    void storeImage(byte[] data) {
        storedImage = java.util.Arrays.copyOfRange(data, 1, data.length);
        String size = storedImage.length + " bytes";
        storedImageSize = size;
        try {
            java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(storedImage));
            if (image != null) {
                storedImageSize = image.getWidth() + "x" + image.getHeight();
                size = storedImageSize + ", " + size;
            }
        } catch (Exception e) {
            // not an image file the JDK reads; kept as bytes
        }
        say("PRINTER", "image stored (" + size + ")");
    }

    void kickDrawer() {
        if (drawerOpen) {
            say("DRAWER", "kicked while open");
            return;
        }
        setDrawer(true);
        // A kick on a real drawer only releases its latch, and the drawer stays open until a
        // person shuts it. This stub instead closes it by itself three seconds later and then
        // notifies the closed state.
        timer.schedule(() -> {
            synchronized (MePOSDevice.this) {
                setDrawer(false);
            }
        }, 3, TimeUnit.SECONDS);
    }

    void setDrawer(boolean open) {
        drawerOpen = open;
        say("DRAWER", open ? "opened" : "closed (someone shut it)");
        byte[] data = new byte[32];
        data[0] = (byte) (open ? 1 : 0);
        notifyAll(CH_DRAWER, IO_STATE, data);
    }

    void ioState(int channel, byte[] data) {
        if (channel != CH_IO || data.length < 32) {
            error(channel, UNACCEPTED_VALUE, "IO state message not for the IO channel");
            return;
        }
        long counts = word(data, 24), values = word(data, 28);
        boolean unaccepted = false;
        for (int line = 0; line < 32; line++) {
            long bit = 1L << line;
            if ((counts & bit) == 0) {
                continue;
            }
            boolean on = (values & bit) != 0;
            if (IO_NAMES[line] == null) {
                unaccepted |= on;
                continue;
            }
            if (on != ((ioLines & bit) != 0)) {
                ioLines = on ? (int) (ioLines | bit) : (int) (ioLines & ~bit);
                say("IO", IO_NAMES[line] + (on ? " on" : " off"));
            }
        }
        if (unaccepted) {
            error(CH_IO, UNACCEPTED_VALUE, "a line the unit does not have was switched on");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Network module, in command mode: at+name=value stores, at+name=? answers the value.

    void restoreModuleDefaults() {
        atSettings.clear();
        atSettings.put("netmode", "0");
        atSettings.put("wifi_conf", "MePOS-" + serialNumber + ",wpa2_aes,mepos1234");
        atSettings.put("dhcpc", "0");
        atSettings.put("net_ip", "192.168.16.254,255.255.255.0,192.168.16.254");
        atSettings.put("net_wanip", "192.168.16.254,255.255.255.0,192.168.16.254");
        atSettings.put("Get_MAC", "wlan," + mac);
        atSettings.put("ver", moduleFirmware);
    }

    String atCommand(String text) {
        StringBuilder reply = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            if (!line.startsWith("at+") || line.indexOf('=') < 0) {
                continue;
            }
            String name = line.substring(3, line.indexOf('=')), value = line.substring(line.indexOf('=') + 1);
            reply.append(line).append("\r\n");
            if (value.equals("?")) {
                String known = atSettings.get(name);
                reply.append(known == null ? "ERROR" : known);
                say("WIFI", "AT " + name + "? -> " + known);
                continue;
            }
            say("WIFI", "AT " + name + " = " + value);
            switch (name) {
                case "default":
                    restoreModuleDefaults();
                    say("WIFI", "defaults restored");
                    break;
                case "reboot":
                case "reconn":
                    say("WIFI", "network module restarts its link, netmode " + atSettings.get("netmode"));
                    break;
                case "out_trans":
                    commandMode = false;
                    say("WIFI", "AT mode left");
                    break;
                case "net_commit":
                    commit();
                    break;
                default:
                    atSettings.put(name, value);
            }
            reply.append("ok");
        }
        return reply.toString();
    }

    /** Applies the stored settings: the address the module takes in its mode. */
    void commit() {
        String mode = atSettings.get("netmode");
        String address;
        if (("1".equals(mode) || "2".equals(mode)) && "1".equals(atSettings.get("dhcpc"))) {
            String[] fixed = atSettings.get("net_ip").split(",");
            String gateway = fixed.length > 2 ? fixed[2] : "192.168.11.1";
            address = gateway.substring(0, gateway.lastIndexOf('.') + 1) + leases++ + ",255.255.255.0," + gateway;
        } else {
            address = atSettings.get("net_ip");
        }
        atSettings.put("net_wanip", address);
        say("WIFI", "settings committed, address " + address);
    }

    // ---------------------------------------------------------------------------------------------
    // Printer: text a line at a time, ESC/POS commands shown as short marks.

    class PrinterOutput {
        final StringBuilder line = new StringBuilder();
        final List<String> paper = new ArrayList<>();
        final Charset charset = Charset.forName("windows-1252");
        String justify = "left";
        boolean wide;
        int imageWidth, imageHeight;
        int hri = -1;
        byte[] pdf417;

        void feed(byte[] d) {
            int i = 0;
            while (i < d.length) {
                int b = d[i] & 0xFF;
                boolean slice = b == '\n' || (b == ESC && i + 1 < d.length && d[i + 1] == '*');
                imageRequest(b == GS && i + 1 < d.length && d[i + 1] == 'h');
                if (!slice && imageHeight > 0) {
                    endImage();
                }
                if (b == '\n') {
                    if (imageHeight == 0) {
                        flush();
                    }
                    i++;
                } else if (b == ESC && i + 1 < d.length) {
                    i = escape(d, i);
                } else if (b == GS && i + 1 < d.length) {
                    i = groupSeparator(d, i);
                } else if (b == 0x1F && i + 1 < d.length && d[i + 1] == 0x74) {
                    configPage();
                    i += 2;
                } else if (b == 0x14 && i + 1 < d.length) {
                    mark("feed after cut " + (d[i + 1] & 0xFF));
                    i += 2;
                } else if (b == 0) {
                    i++;
                } else if (b < 0x20) {
                    mark(String.format("0x%02X", b));
                    i++;
                } else {
                    text(new String(d, i, 1, charset));
                    i++;
                }
            }
        }

        int escape(byte[] d, int i) {
            int c = d[i + 1], n = i + 2 < d.length ? d[i + 2] & 0xFF : 0;
            switch (c) {
                // In ESC/POS only bit 0 of n turns bold on or off, so n = 2 means off there. This
                // stub shows any nonzero n as bold.
                case 'E': mark(n == 0 ? "bold off" : "bold"); return i + 3;
                case 'I': mark(n == 0 ? "italic off" : "italic"); return i + 3;
                // ESC/POS takes 0 or 48 as underline off, and 1, 2, 49 or 50 as a one- or two-dot
                // underline. Here only 0 is off, so '0' (48) shows as underline, and the width is
                // dropped.
                case '-': mark(n == 0 ? "underline off" : "underline"); return i + 3;
                // ESC t n selects a character code table in ESC/POS. This stub ignores n and
                // decodes every text byte as windows-1252.
                case 't': return i + 3;
                // ESC/POS also accepts the digits '0', '1' and '2' (48 to 50) for left, center and
                // right. Here only 1 and 2 count, so 49 and 50 come out as left.
                case 'a': justify = n == 1 ? "center" : n == 2 ? "right" : "left"; return i + 3;
                case 'd': flush(); mark("feed " + n); flush(); return i + 3;
                case 'i': flush(); mark("cut"); flush(); return i + 2;
                case 'm': flush(); mark("partial cut"); flush(); return i + 2;
                case '*': {
                    printing = true;
                    int columns = i + 4 < d.length ? (d[i + 3] & 0xFF) | (d[i + 4] & 0xFF) << 8 : 0;
                    int bytesPerColumn = n >= 32 ? 3 : 1;
                    imageWidth = columns;
                    imageHeight += bytesPerColumn * 8;
                    return Math.min(d.length, i + 5 + columns * bytesPerColumn);
                }
                default: mark(String.format("ESC %c", (char) c)); return i + 2;
            }
        }

        int groupSeparator(byte[] d, int i) {
            int c = d[i + 1], n = i + 2 < d.length ? d[i + 2] & 0xFF : 0;
            switch (c) {
                // In ESC/POS, bits 4 to 6 of GS ! set the character width and bits 0 to 2 set the
                // height. This stub keeps only whether any width bit is set, so tall text and the
                // exact scale are not shown.
                case '!': wide = (n & 0x70) != 0; return i + 3;
                case 'B': mark(n == 0 ? "inverse off" : "inverse"); return i + 3;
                case 'H': hri = n; return i + 3;
                case 'h': mark("barcode height " + n); return i + 3;
                case 'k': {
                    int end = i + 3;
                    while (end < d.length && d[end] != 0) {
                        end++;
                    }
                    String kind = n == 0 ? "UPC-A" : n == 4 ? "CODE39" : n == 10 ? "PDF417" : "type " + n;
                    mark("barcode " + kind + " " + new String(d, i + 3, end - i - 3, StandardCharsets.US_ASCII));
                    return end;
                }
                case '(': {
                    if (i + 7 >= d.length || d[i + 2] != 'k') {
                        mark("GS (");
                        return i + 2;
                    }
                    int p = (d[i + 3] & 0xFF) | (d[i + 4] & 0xFF) << 8;
                    int fn = d[i + 6];
                    int end = i + 5 + p;
                    if (fn == 0x50) {
                        // the code sends the symbol's data after this header
                        int dataEnd = Math.min(d.length, i + 8 + p - 3);
                        pdf417 = java.util.Arrays.copyOfRange(d, i + 8, dataEnd);
                        return dataEnd;
                    }
                    if (fn == 0x51) {
                        mark("pdf417 " + (pdf417 == null ? "(no data)" : new String(pdf417, StandardCharsets.US_ASCII)));
                    }
                    return Math.min(d.length, end);
                }
                default: mark(String.format("GS 0x%02X", c)); return i + 2;
            }
        }

        /** Text starts a line with its position and size, where they are not left and normal. */
        void text(String s) {
            if (line.toString().replaceAll("<[^>]*>", "").isEmpty()) {
                line.append(justify.equals("left") ? "" : "<" + justify + ">").append(wide ? "<wide>" : "");
            }
            line.append(s);
            printing = true;
        }

        void mark(String what) {
            line.append('<').append(what).append('>');
            printing |= what.startsWith("feed") || what.contains("cut") || what.startsWith("image")
                    || what.startsWith("stored image") || what.startsWith("barcode ") || what.startsWith("pdf417") || what.startsWith("config");
        }

        /** A GS H n is a barcode's HRI setting when GS h follows it; else GS H 0 prints the stored image. */
        void imageRequest(boolean barcodeFollows) {
            int n = hri;
            hri = -1;
            if (n > 0 || n == 0 && barcodeFollows) {
                mark("GS H " + n);
            } else if (n == 0) {
                flush();
                mark(storedImageSize == null ? "no image stored" : "stored image " + storedImageSize);
                flush();
            }
        }

        void endImage() {
            int width = imageWidth, height = imageHeight;
            imageWidth = imageHeight = 0;
            flush();
            mark("image " + width + "x" + height);
            flush();
        }

        void flush() {
            imageRequest(false);
            if (imageHeight > 0) {
                endImage();
            }
            if (line.length() > 0) {
                paper.add(line.toString());
                say("PRINTER", line.toString());
                line.setLength(0);
            }
        }

        void configPage() {
            flush();
            mark("config page");
            flush();
            for (String name : new String[]{"netmode", "wifi_conf", "net_wanip", "Get_MAC", "ver"}) {
                line.append(name).append(": ").append(atSettings.get(name));
                flush();
            }
        }
    }

    static String printable(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            s.append(b >= 0x20 && b < 0x7F ? String.valueOf((char) b) : String.format("<0x%02X>", b & 0xFF));
        }
        return s.toString();
    }
}
