package com.belnelor.meposconnect;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reaches the stand-in unit that stubs/mepos.sh starts: its TCP port and what it prints.
 */
final class StandIn {

    static final String SERIAL_NUMBER = "77-20261217";

    private StandIn() {
    }

    static MePOS wifi(MePOSConnectionType type) {
        MePOS mePOS = new MePOS(type);
        mePOS.getConnectionManager().setConnectionPort(Integer.parseInt(System.getenv("MEPOS_PORT")));
        mePOS.getConnectionManager().setConnectionIPAddress("127.0.0.1");
        return mePOS;
    }

    static MePOS wifi() {
        return wifi(MePOSConnectionType.WIFI);
    }

    /** Where the unit's output stands now; what it prints later starts there. */
    static int mark() throws Exception {
        return printed(0).length();
    }

    static String printed(int from) throws Exception {
        return Files.readString(Path.of(System.getenv("MEPOS_LOG")), StandardCharsets.UTF_8).substring(from);
    }

    /** Waits up to 10 s for the unit to print text after from, and returns all it printed since. */
    static String awaitPrinted(int from, String text) throws Exception {
        for (int i = 0; i < 200 && !printed(from).contains(text); i++) {
            Thread.sleep(50);
        }
        return printed(from);
    }
}
