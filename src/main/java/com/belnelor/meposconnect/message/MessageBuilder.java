/*
 * Configures a GAFAMessage supplied by the caller through chained setters for source and
 * destination node and channel, tag and type. It then encodes the message into framed bytes with a
 * link encoder that has CRC turned on and a length size of 1. The public byte constants name
 * nodes, channels and command codes for use with those setters. The setters change the passed
 * message in place, so constructed returns the same object the caller gave.
 */
package com.belnelor.meposconnect.message;

import com.belnelor.meposconnect.log.MePOSLogger;

import uk.co.ralverel.bytelumpFramework.ByteLump;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkEncoder;
import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;

// Class responsible of building the messages given to the system

public class MessageBuilder {

    // NODES
    public static final byte NODE_MEPOS_HOST_DEVICE                        = (byte) 0x00;
    public static final byte NODE_MEPOS_BRAIN_UNIT                         = (byte) 0x01;
    public static final byte NODE_WIFI_MODULE                              = (byte) 0x03;

    // CHANNELS
    public static final byte CHANNEL_USB_LINK                              = (byte) 0x00;

    public static final byte CHANNEL_USART0_WIFI                           = (byte) 0x01;
    public static final byte CHANNEL_UART1_PRINTER                         = (byte) 0x02;
    public static final byte CHANNEL_USART1_TOWER                          = (byte) 0x03;

    public static final byte CHANNEL_SPI_UART_A_DE9                        = (byte) 0x04;
    public static final byte CHANNEL_SPI_UART_B_RJ45                       = (byte) 0x05;

    public static final byte CHANNEL_DEVICE_ADMINISTRATIVE_FUNCTIONS       = (byte) 0x08;
    public static final byte CHANNEL_IO_BUTTONS_LEDS                       = (byte) 0x0B;

    public static final byte CHANNEL_CASH_DRAWER                           = (byte) 0x0C;


    // GET VERSION
    public static final byte GET_VERSION_COMMAND                     = (byte) 0x76;

    // GET SERIAL NUMBER
    public static final byte GET_SERIAL_NUMBER_COMMAND               = (byte) 0x79;

    // SET SYSTEM INFO
    public static final byte SET_SYSTEM_INFO_COMMAND                 = (byte) 0x59;

    // GET SYSTEM INFO
    public static final byte GET_SYSTEM_INFO_COMMAND                 = (byte) 0x7A;

    // GET CLOCK COMMAND
    public static final byte GET_CLOCK_COMMAND                       = (byte) 0x6B;

    // SET CLOCK COMMAND
    public static final byte SET_CLOCK_COMMAND                       = (byte) 0x4B;

    // NOTIFICATION_RAW_DATA
    public static final byte NOTIFICATION_RAW_DATA                   = (byte) 0x4E;

    // SET_PORT_CONTROL_STATE_COMMAND
    public static final byte SET_PORT_CONTROL_STATE_COMMAND = (byte) 0x41;

    // GET_PORT_CONTROL_STATE_COMMAND
    public static final byte GET_PORT_CONTROL_STATE_COMMAND = (byte) 0x61;

    // RESET
    public static final byte RESET_COMMAND = (byte) 0x47;

    // PING
    public static final byte PING_COMMAND = (byte) 0x70;

    // DO_TEST_COMMAND
    public static final byte DO_TEST_COMMAND = (byte) 0x54;

    // GetSetRegOrIOLevel
    public static final byte GET_SET_REG_OR_IO_LEVEL = (byte) 0x49;

    /**
     * The message being configured; it is the caller's own object, held by reference.
     */
    private GAFAMessage msg;
    private LinkEncoder linkEncoder;

    public MessageBuilder(GAFAMessage message) {
        this.msg = message;

        // One encoder for each builder, set up here, so every call to build uses the same framing
        // options.
        this.linkEncoder = new LinkEncoder();
        this.linkEncoder.setCRCEnable(true);
        this.linkEncoder.setLengthSize(1);
    }


    /**
     * Each with method changes the wrapped message in place and returns this for chaining.
     */
    public MessageBuilder withSourceChannel(byte channel) {
        this.msg.setSourceChannel(channel);
        return this;
    }


    public MessageBuilder withSourceNode(byte node) {
        this.msg.setSourceNode(node);
        return this;
    }


    public MessageBuilder withDestinyChannel(byte channel) {
        this.msg.setDestChannel(channel);
        return this;
    }


    public MessageBuilder withDestinyNode(byte node) {
        this.msg.setDestNode(node);
        return this;
    }


    public MessageBuilder withTagNumber(byte tagNumber) {
        this.msg.setTag(tagNumber);
        return this;
    }


    /**
     * Narrowing keeps only the low 8 bits, so 300 becomes 44.
     */
    public MessageBuilder withTagNumber(int tagNumber) {
        return this.withTagNumber((byte) tagNumber);
    }


    public MessageBuilder withType(byte type) {
        this.msg.setType(type);
        return this;
    }


    public MessageBuilder withLogger(MePOSLogger log) {
        return this;
    }


    /**
     * Encodes the message as it stands now, so the setters must run before this call; only the
     * payload of the first ByteLump from the encoder is returned.
     */
    public byte[] build() {
        ByteLump[] bl = this.linkEncoder.processByteLump(this.msg, 0);
        return bl[0].payload;
    }


    /**
     * Returns the configured message object itself, showing every setter called so far.
     */
    public GAFAMessage constructed() {
        return this.msg;
    }


}
