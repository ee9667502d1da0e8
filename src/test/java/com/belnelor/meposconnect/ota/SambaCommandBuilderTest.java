/*
 * Checks SambaCommandBuilder's strings: arguments in lowercase hex, −1 written as ffffffff, a
 * closing #, and readWord keeping a trailing comma.
 */
package com.belnelor.meposconnect.ota;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SambaCommandBuilderTest {

    @Test
    void commandsAreHexAndEndInTheTerminator() {
        SambaCommandBuilder samba = new SambaCommandBuilder();

        assertEquals("S20002174,2000#", samba.sendFile(0x20002174, 0x2000));
        assertEquals("W400e0a00,ffffffff#", samba.writeWord(0x400E0A00, -1));
        assertEquals("w20000840,#", samba.readWord(0x20000840));
        assertEquals("G20000840#", samba.go(0x20000840));
    }
}
