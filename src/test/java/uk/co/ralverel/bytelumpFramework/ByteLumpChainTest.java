/*
 * Chains a LinkEncoder into a LinkDecoder16, so one lump sent to the encoder comes out of the
 * decoder to each registered consumer. The test then checks consumer removal, the reference each
 * consumer gets back, and that consumers do not share a lump.
 */
package uk.co.ralverel.bytelumpFramework;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import uk.co.ralverel.gaffa.protocol.linklayer.LinkDecoder16;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkEncoder;

class ByteLumpChainTest {

    static class Collector implements BLConsumer {
        final List<BLProductionEvent> events = new ArrayList<>();

        public void blProcessingPerformed(BLProductionEvent e) {
            events.add(e);
        }
    }

    @Test
    void encoderFeedsDecoderWhichFiresACopyToEachConsumerWithItsReference() {
        LinkEncoder encoder = new LinkEncoder();
        LinkDecoder16 decoder = new LinkDecoder16();
        Collector first = new Collector();
        Collector second = new Collector();
        encoder.addBLConsumer(decoder, 0, 0);
        // The second argument is the reference handed back in each event to that consumer.
        decoder.addBLConsumer(first, 11, 0);
        decoder.addBLConsumer(second, 22, 0);
        ByteLump lump = new ByteLump(new byte[]{0x02, 0x10, 0x33});

        encoder.blProcessingPerformed(new BLProductionEvent(encoder, lump, 0));
        // After removal only second receives the next lump, so first keeps one event and second
        // has two.
        decoder.removeBLConsumer(first, 0);
        encoder.blProcessingPerformed(new BLProductionEvent(encoder, lump, 0));

        assertEquals(1, first.events.size());
        assertEquals(11, first.events.get(0).reference);
        assertEquals(2, second.events.size());
        assertEquals(22, second.events.get(1).reference);
        assertArrayEquals(lump.payload, second.events.get(0).byteLump.payload);
        // Each consumer receives its own ByteLump with an equal payload.
        assertNotSame(first.events.get(0).byteLump, second.events.get(0).byteLump);
        // A last argument of 1 is out of range for the decoder, where 0 is accepted.
        assertThrows(IndexOutOfBoundsException.class, () -> decoder.addBLConsumer(first, 0, 1));
    }
}
