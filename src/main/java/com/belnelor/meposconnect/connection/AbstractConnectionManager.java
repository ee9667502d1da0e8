/*
 * Shared base for MePOS connections: it queues outgoing GAFA messages, frames them with a CRC link
 * encoder, writes them through the subclass's writeToMePOS, and matches decoded incoming frames to
 * the messages awaiting them. write puts a MePOSSendable on sendingQueue and starts a daemon
 * sender thread. After writing, the sender moves the message to waitingResponse or waitingCommand,
 * where a polling daemon thread resends it or fails it once it expires. processIncommingMessage
 * decodes received bytes, completes or advances waiting messages, acknowledges commands from the
 * unit and notifies the error and IO listeners. The blocking queries and network-configuration
 * calls switch the Wi-Fi module to command mode, exchange AT commands through the same queue and
 * switch it back.
 */
package com.belnelor.meposconnect.connection;

import com.belnelor.meposconnect.MePOSConfigurationCallback;
import com.belnelor.meposconnect.MePOSConnectionManager;
import com.belnelor.meposconnect.MePOSConnectionType;
import com.belnelor.meposconnect.MePOSCosmeticLEDsColours;
import com.belnelor.meposconnect.MePOSErrorCode;
import com.belnelor.meposconnect.MePOSException;
import com.belnelor.meposconnect.exceptions.OpenChannelsFailedException;
import com.belnelor.meposconnect.log.MePOSLogger;
import com.belnelor.meposconnect.message.ATCommand;
import com.belnelor.meposconnect.message.ATCommandBuilder;
import com.belnelor.meposconnect.message.IOStateChangeListener;
import com.belnelor.meposconnect.message.MePOSErrorListener;
import com.belnelor.meposconnect.message.MePOSSendable;
import com.belnelor.meposconnect.message.MessageBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import uk.co.ralverel.bytelumpFramework.ByteLump;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkDecoder16;
import uk.co.ralverel.gaffa.protocol.linklayer.LinkEncoder;
import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;
import uk.co.ralverel.gaffa.protocol.messages.PingMessage;
import uk.co.ralverel.gaffa.protocol.messages.ResetMessage;
import uk.co.ralverel.gaffa.protocol.messages.SwitchDataMessage;

/**
 * Subclasses supply the transport: opening and closing channels and the raw read and write calls.
 * Every queue, lock and worker thread here belongs to one instance, so two managers never share
 * sending or waiting state.
 */
public abstract class AbstractConnectionManager implements MePOSConnectionManager
{

    /**
     * Compared with WIFI to decide whether setting the IP opens channels at once and whether
     * exhausted resends trigger a reconnect; nothing in this class assigns it, so a subclass must
     * set it.
     */
    protected MePOSConnectionType type;

    protected MePOSLogger mLogger;
    /**
     * Starts as STATUS_NOT_INITIALISED; in this class it only changes to STATUS_NOT_CONNECTED,
     * when attemptOpenCommunicationChannels gives up.
     */
    protected int connectionState = STATUS_NOT_INITIALISED;
    protected boolean mWiFiRunning = false;

    /**
     * Replaced by setConnectionIPAddress; MePOSGetAssignedIP returns the same literal for the
     * default and access-point modes without querying the unit.
     */
    protected String MePOSIPAddress = "192.168.16.254";
    protected int MePOSPort = 8080;
    /**
     * Counter kept beside MAX_MALFORMED; processIncommingMessage resets it to 0 whenever a
     * received chunk yields at least one decoded frame.
     */
    protected int malformed = 0;

    protected final String LOG_TAG = "MePOSConnectionManager";

    /**
     * Bounds both the channel-opening loop and the write loop of the sender thread; the two loops
     * count differently, see their comments.
     */
    private final static int NUM_OF_RETRIES_SENT_PACKAGES = 5;
    /**
     * Milliseconds: the pause between channel-open attempts and the polling period of both waiting
     * threads.
     */
    protected final int TIMEOUT = 200;
    protected final int MAX_PACKET_SIZE = 1024;
    protected final int MAX_MALFORMED = 4;

    /**
     * Used only by the sender thread to frame outgoing messages; incoming bytes go through
     * linkDecoder instead.
     */
    protected LinkEncoder linkEncoder;
    /**
     * Decodes the incoming stream in processIncommingMessage; frames handed in by callers use a
     * separate decoder from frameDecoder.
     */
    protected LinkDecoder16 linkDecoder;

    /**
     * Outgoing messages, guarded by sendingQueueLock; priority messages are pushed at the head,
     * normal ones at the tail.
     */
    protected Deque<MePOSSendable> sendingQueue = new ArrayDeque<>();
    /**
     * Sent messages waiting for a non-command reply, matched by expected type and sequence;
     * guarded by responsesLock.
     */
    protected List<MePOSSendable> waitingResponse = new ArrayList<>();
    /**
     * Messages waiting for an incoming command frame of the expected type; guarded by
     * commandsLock. The sender adds direct-command messages, and processIncommingMessage adds
     * messages whose reply came but which still need a command.
     */
    protected List<MePOSSendable> waitingCommand = new ArrayList<>();

    protected byte[] previous;

    /**
     * Where more than one lock is held, responsesLock is taken before commandsLock.
     * sendingQueueLock is taken alone or inside write called under the other two, and the sender
     * releases it before taking them, so the locks never form a cycle.
     */
    protected Lock sendingQueueLock = new ReentrantLock();
    protected Lock responsesLock = new ReentrantLock();
    protected Lock commandsLock = new ReentrantLock();

    /**
     * Worker threads, each replaced when null or dead: manageAwating polls both waiting lists,
     * manageAwatingCommand polls waitingCommand only, and manageSending drains sendingQueue.
     */
    protected Thread manageAwating;
    protected Thread manageAwatingCommand;
    protected Thread manageSending;

    protected IOStateChangeListener ioscListener;
    protected MePOSErrorListener meListener;

    /**
     * Outgoing frames get a CRC and a length field of size 1 from the encoder; incoming frames are
     * CRC-checked by the decoder.
     */
    protected AbstractConnectionManager()
    {
        linkEncoder = new LinkEncoder();
        linkEncoder.setCRCEnable(true);
        linkEncoder.setLengthSize(1);
        linkDecoder = new LinkDecoder16();
        linkDecoder.setCRCEnable(true);
    }

    public MePOSConnectionType getType()
    {
        return type;
    }

    @Override
    public void setIoscListener(IOStateChangeListener listener)
    {
        ioscListener = listener;
    }

    @Override
    public void setMeListener(MePOSErrorListener listener)
    {
        meListener = listener;
    }

    /* MePOSConnectionManager API */

    @Override
    public int getConnectionStatus()
    {
        return connectionState;
    }

    /**
     * Only a WIFI connection opens its channels right away. A failure is logged and swallowed
     * here, because attemptOpenCommunicationChannels has already marked the state as not connected
     * and called disconnect.
     */
    @Override
    public void setConnectionIPAddress(String ip)
    {
        MePOSIPAddress = ip;
        if (type == MePOSConnectionType.WIFI)
        {
            try
            {
                attemptOpenCommunicationChannels();
            }
            catch (Exception e)
            {
                mLogger.debug("Attempt to open communication channels at start failed");
            }
        }
    }

    /**
     * Calls openCommunicationChannels until it returns true. Worst case trace: call 1 fails with
     * tries 0, the check passes and tries becomes 1, then a pause; call 6 fails with tries already
     * 5, so the check ends the loop. That is 6 calls and 5 pauses of TIMEOUT, 1000 ms in total.
     */
    protected void attemptOpenCommunicationChannels() throws Exception
    {
        int tries = 0;
        boolean success = true;
        while (!openCommunicationChannels())
        {
            if (tries++ >= NUM_OF_RETRIES_SENT_PACKAGES)
            {
                success = false;
                break;
            }
            lockThread(TIMEOUT);
        }
        // Giving up sets STATUS_NOT_CONNECTED and calls disconnect before throwing, so the caller
        // gets a closed connection together with the exception.
        if (!success)
        {
            mLogger.debug("Could not open communication channels");
            connectionState = STATUS_NOT_CONNECTED;
            disconnect();
            throw new Exception("Could not open communication channels");
        }
    }

    @Override
    public void terminateCommunication()
    {
        // Delegates straight to the subclass; the queues and waiting lists are left as they are.
        closeConnection();
    }

    @Override
    public void setConnectionPort(int port)
    {
        MePOSPort = port;
    }

    @Override
    public String getConnectionIPAddress()
    {
        return MePOSIPAddress;
    }

    /**
     * USB only. After resetWifiToCommandMode, every return and every throw is preceded by
     * sendExitATCommand and resetWifiToNormalMode, so the module is left in normal mode whatever
     * the outcome.
     */
    @Override
    public String MePOSGetAssignedIP() throws MePOSException
    {
        checkUSBConnection();
        resetWifiToCommandMode();
        String currentNetMode = getCurrentNetMode();
        // The default and access point modes are the targets used by MePOSConnectDefault and
        // MePOSSetAccessPoint. For them the fixed default address is returned without querying.
        if (currentNetMode == null || currentNetMode.equals("NOT AVAILABLE") || ATCommand.NETMODE_DEFAULT.equals(currentNetMode) || ATCommand.NETMODE_AP.equals(currentNetMode))
        {
            // A null mode means no reply came, and "NOT AVAILABLE" means the reply had a single
            // line; the ternary below maps both to "NOT AVAILABLE".
            sendExitATCommand();
            resetWifiToNormalMode();
            return (currentNetMode == null || currentNetMode.equals("NOT AVAILABLE"))? "NOT AVAILABLE" : "192.168.16.254";
        }
        // The IP query is sent only for the remaining modes, so the unit is asked at most twice:
        // once for the mode, once for the address.
        MessageBuilder builder = new MessageBuilder(encodeATCommand(new ATCommandBuilder().buildGetIPAddress()));
        // The callback runs on another thread, so atomics carry its outcome back to this thread
        // after join.
        final AtomicBoolean recieved = new AtomicBoolean(false);
        final AtomicReference<SwitchDataMessage> result = new AtomicReference<>(null);
        // Waits for a NOTIFICATION_RAW_DATA frame; the callback wraps that frame's content as a
        // SwitchDataMessage whose text holds the AT reply lines.
        MePOSSendable sendable = new MePOSSendable(builder.constructed(), true, MessageBuilder.NOTIFICATION_RAW_DATA, true,
                new MePOSSendable.ResponseCallback()
                {

                    @Override
                    public void trasmitionFailed(MePOSSendable.TransmitionFailureCode code, String reason)
                    {
                        recieved.set(false);
                        mLogger.trace("MePOS did not respond to the get assigned ip address command");
                    }

                    @Override
                    public void responseReceived(GAFAMessage message)
                    {
                        recieved.set(true);
                        result.set(new SwitchDataMessage(message.getMessageSpecificContent()));
                        mLogger.trace("MePOS responded correctly to get assigned ip address command");
                    }
                }
        );
        write(sendable);
        try
        {
            // In this class, every path that finishes a sendable calls dispatch: on reply, on
            // delivery failure and when resends run out. An exception from join is only logged,
            // and recieved alone decides the result.
            sendable.blocking().join();
        }
        catch (Exception e)
        {
            mLogger.error(String.format("Operation failed. %s", e.getMessage()));
        }
        sendExitATCommand();
        resetWifiToNormalMode();
        // Thrown only after leaving command mode, so a missing reply does not leave the module
        // stuck in AT mode.
        if (!recieved.get())
        {
            throw new MePOSException("Get assigned ip address response not received");
        }
        mLogger.trace("Switch data message: " + new String(result.get().getMessageSpecificContent()));
        // parseATMessage keeps the last line of the reply text, e.g. "cmd\r\na,b" gives "a,b", and
        // the first comma field of that, "a", is returned.
        String ip = parseATMessage(new String(result.get().getMessageSpecificContent()));
        if (ip.equals("NOT AVAILABLE"))
        {
            return ip;
        }
        String[] split = ip.split(",");
        // String.split drops trailing empty fields, so length 0 occurs only when the value is made
        // of commas alone, e.g. ",,"; an empty value splits into one empty field and returns "".
        return (split.length == 0) ? "0.0.0.0" : split[0];
    }

    /**
     * Same command-mode round trip as MePOSGetAssignedIP, but without the network-mode check
     * first.
     */
    @Override
    public String getMACAddress() throws MePOSException
    {
        checkUSBConnection();
        resetWifiToCommandMode();
        MessageBuilder builder = new MessageBuilder(encodeATCommand(new ATCommandBuilder().buildGetMACAddress()));
        final AtomicBoolean recieved = new AtomicBoolean(false);
        final AtomicReference<SwitchDataMessage> result = new AtomicReference<>(null);
        MePOSSendable sendable = new MePOSSendable(builder.constructed(), true, MessageBuilder.NOTIFICATION_RAW_DATA, true,
                new MePOSSendable.ResponseCallback()
                {

                    @Override
                    public void trasmitionFailed(MePOSSendable.TransmitionFailureCode code, String reason)
                    {
                        recieved.set(false);
                        mLogger.trace("MePOS did not respond to the get mac address command");
                    }

                    @Override
                    public void responseReceived(GAFAMessage message)
                    {
                        recieved.set(true);
                        result.set(new SwitchDataMessage(message.getMessageSpecificContent()));
                        mLogger.trace("MePOS responded correctly to get mac address command");
                    }
                }
        );
        write(sendable);
        try
        {
            sendable.blocking().join();
        }
        catch (Exception e)
        {
            mLogger.error(String.format("Operation failed. %s", e.getMessage()));
        }
        sendExitATCommand();
        resetWifiToNormalMode();
        if (!recieved.get())
        {
            throw new MePOSException("Get mac address response not received");
        }
        mLogger.trace("Switch data message: " + new String(result.get().getMessageSpecificContent()));
        String mac = parseATMessage(new String(result.get().getMessageSpecificContent()));
        if (mac.equals("NOT AVAILABLE"))
        {
            return mac;
        }
        String[] split = mac.split(",");
        // Takes the last comma field, e.g. "a,b,c" gives "c", unlike the IP and SSID queries,
        // which take the first.
        return (split.length == 0) ? "00:00:00:00:00:00" : split[split.length-1];
    }

    @Override
    public String getSSID() throws MePOSException
    {
        checkUSBConnection();
        resetWifiToCommandMode();
        MessageBuilder builder = new MessageBuilder(encodeATCommand(new ATCommandBuilder().buildGetSSID()));
        final AtomicBoolean recieved = new AtomicBoolean(false);
        final AtomicReference<SwitchDataMessage> result = new AtomicReference<>(null);
        MePOSSendable sendable = new MePOSSendable(builder.constructed(), true, MessageBuilder.NOTIFICATION_RAW_DATA, true,
                new MePOSSendable.ResponseCallback()
                {

                    @Override
                    public void trasmitionFailed(MePOSSendable.TransmitionFailureCode code, String reason)
                    {
                        recieved.set(false);
                        mLogger.trace("MePOS did not respond to the get ssid command");
                    }

                    @Override
                    public void responseReceived(GAFAMessage message)
                    {
                        recieved.set(true);
                        result.set(new SwitchDataMessage(message.getMessageSpecificContent()));
                        mLogger.trace("MePOS responded correctly to get ssid command");
                    }
                }
        );
        write(sendable);
        try
        {
            sendable.blocking().join();
        }
        catch (Exception e)
        {
            mLogger.error(String.format("Operation failed. %s", e.getMessage()));
        }
        sendExitATCommand();
        resetWifiToNormalMode();
        if (!recieved.get())
        {
            throw new MePOSException("Get ssid response not received");
        }
        mLogger.trace("Switch data message: " + new String(result.get().getMessageSpecificContent()));
        String ssid = parseATMessage(new String(result.get().getMessageSpecificContent()));
        if (ssid.equals("NOT AVAILABLE"))
        {
            return ssid;
        }
        String[] split = ssid.split(",");
        // First comma field, e.g. "name,x" gives "name"; "-----" comes back only when the value is
        // commas alone.
        return (split.length == 0) ? "-----" : split[0];
    }

    @Override
    public String getRouterFirmware() throws MePOSException
    {
        checkUSBConnection();
        resetWifiToCommandMode();
        MessageBuilder builder = new MessageBuilder(encodeATCommand(new ATCommandBuilder().buildGetRouterFirmware()));
        final AtomicBoolean recieved = new AtomicBoolean(false);
        final AtomicReference<SwitchDataMessage> result = new AtomicReference<>(null);
        MePOSSendable sendable = new MePOSSendable(builder.constructed(), true, MessageBuilder.NOTIFICATION_RAW_DATA, true,
                new MePOSSendable.ResponseCallback()
                {

                    @Override
                    public void trasmitionFailed(MePOSSendable.TransmitionFailureCode code, String reason)
                    {
                        recieved.set(false);
                        mLogger.trace("MePOS did not respond to the get router firmware command");
                    }

                    @Override
                    public void responseReceived(GAFAMessage message)
                    {
                        recieved.set(true);
                        result.set(new SwitchDataMessage(message.getMessageSpecificContent()));
                        mLogger.trace("MePOS responded correctly to get router firmware command");
                    }
                }
        );
        write(sendable);
        try
        {
            sendable.blocking().join();
        }
        catch (Exception e)
        {
            mLogger.error(String.format("Operation failed. %s", e.getMessage()));
        }
        sendExitATCommand();
        resetWifiToNormalMode();
        if (!recieved.get())
        {
            throw new MePOSException("Get router firmware response not received");
        }
        mLogger.trace("Switch data message: " + new String(result.get().getMessageSpecificContent()));
        // Returned whole, with no comma split; a single-line reply comes back as "NOT AVAILABLE".
        return parseATMessage(new String(result.get().getMessageSpecificContent()));
    }

    /**
     * Overloads without a callback pass getGenericCallBack, whose progress handler does nothing.
     */
    @Override
    public boolean MePOSConnectDefault()
    {
        return MePOSConnectDefault(getGenericCallBack());
    }

    @Override
    public boolean MePOSConnectDefault(MePOSConfigurationCallback callback)
    {
        ATCommand command = new ATCommandBuilder().buildResetDefault();
        // The target mode string only decides whether the rebooting step is reported; the unit's
        // mode is not read back afterwards.
        return executeMePOSConfig(callback, command, ATCommand.NETMODE_DEFAULT);
    }

    @Override
    public boolean MePOSConnectEthernet(String ip, String mask, MePOSConfigurationCallback callback)
    {
        ATCommand command = new ATCommandBuilder().buildConnectEthernet(ip, mask);
        return executeMePOSConfig(callback, command, ATCommand.NETMODE_ETHERNET_CLIENT);
    }

    @Override
    public boolean MePOSConnectEthernet(MePOSConfigurationCallback callback)
    {
        // IP_AS_DHCP with a null mask is handed to buildConnectEthernet for the DHCP case.
        return MePOSConnectEthernet(IP_AS_DHCP, null, callback);
    }

    @Override
    public boolean MePOSConnectEthernet(String ip, String mask)
    {
        return MePOSConnectEthernet(ip, mask, getGenericCallBack());
    }

    @Override
    public boolean MePOSConnectEthernet()
    {
        return MePOSConnectEthernet(IP_AS_DHCP, null);
    }

    @Override
    public boolean MePOSConnectWiFi(String ssid, String password, String encryption, String ip, String mask)
    {
        return MePOSConnectWiFi(ssid, password, encryption, ip, mask, getGenericCallBack());
    }

    @Override
    public boolean MePOSConnectWiFi(String ssid, String password, String encryption, String ip, String mask, MePOSConfigurationCallback callback)
    {
        ATCommand command = new ATCommandBuilder().buildConnectWiFi(ssid, ip, mask, encryption, password);
        return executeMePOSConfig(callback, command, ATCommand.NETMODE_WIFI_CLIENT);
    }

    @Override
    public boolean MePOSSetAccessPoint(String ssid, String password, String encryption, MePOSConfigurationCallback callback)
    {
        ATCommand command = new ATCommandBuilder().buildConnectAccessPoint(ssid, encryption, password);
        return executeMePOSConfig(callback, command, ATCommand.NETMODE_AP);
    }

    @Override
    public boolean MePOSSetAccessPoint(String ssid, String password, String encryption)
    {
        return MePOSSetAccessPoint(ssid, password, encryption, getGenericCallBack());
    }

    /**
     * Runs a fixed sequence on the calling thread: command mode, AT command, wait, normal mode,
     * wait. Counting the 500 ms pause inside each reset, it takes at least 500 + 40000 + 500 +
     * 10000 = 51000 ms plus the AT round trip. The result is true for any MePOSConnectionSerialUsb
     * instance, whatever the unit answered to the AT command.
     */
    private boolean executeMePOSConfig(final MePOSConfigurationCallback callback, ATCommand command, final String target)
    {
        // Non-USB instances get false without any message being sent.
        if (!(this instanceof MePOSConnectionSerialUsb))
        {
            return false;
        }
        // Each progress report runs on its own new thread, so reports can reach the callback out
        // of order or after this method has returned.
        notifyCallbackProgressConfig(callback, MePOSConfigurationCallback.STEP_INIT_COMMAND_MODE, "Switching MePOS to Command mode");
        resetWifiToCommandMode();
        notifyCallbackProgressConfig(callback, MePOSConfigurationCallback.STEP_SENDING_CONFIG, "Sending Network configuration");
        sendATCommand(command);
        // STEP_REBOOTING is reported only for the default-reset target.
        if (target.equals(ATCommand.NETMODE_DEFAULT))
        {
            notifyCallbackProgressConfig(callback, MePOSConfigurationCallback.STEP_REBOOTING, "Rebooting Network module");
        }
        // Fixed 40 s pause after the AT command, before switching back to normal mode.
        lockThread(40000);
        notifyCallbackProgressConfig(callback, MePOSConfigurationCallback.STEP_INIT_NORMAL_MODE, "Switching MePOS to Normal mode");
        resetWifiToNormalMode();
        notifyCallbackProgressConfig(callback, MePOSConfigurationCallback.STEP_WAITING_COMPLETE, "Waiting for MePOS to refresh changes");
        lockThread(10000);
        return true;
    }

    /**
     * The caller must already have put the module in command mode. Returns null when no reply
     * came; otherwise the last reply line, or "NOT AVAILABLE" for a single-line reply.
     */
    private String getCurrentNetMode()
    {
        MessageBuilder builder = new MessageBuilder(encodeATCommand(new ATCommandBuilder().buildGetNetMode()));
        final AtomicBoolean recieved = new AtomicBoolean(false);
        final AtomicReference<SwitchDataMessage> result = new AtomicReference<>(null);
        MePOSSendable sendable = new MePOSSendable(builder.constructed(), true, MessageBuilder.NOTIFICATION_RAW_DATA, true,
                new MePOSSendable.ResponseCallback()
                {

                    @Override
                    public void trasmitionFailed(MePOSSendable.TransmitionFailureCode code, String reason)
                    {
                        recieved.set(false);
                        mLogger.trace("MePOS did not respond to the get current network mode command");
                    }

                    @Override
                    public void responseReceived(GAFAMessage message)
                    {
                        recieved.set(true);
                        result.set(new SwitchDataMessage(message.getMessageSpecificContent()));
                        mLogger.trace("MePOS responded correctly to get current network mode command");
                    }
                }
        );
        write(sendable);
        try
        {
            sendable.blocking().join();
        }
        catch (Exception e)
        {
            mLogger.error(String.format("Operation failed. %s", e.getMessage()));
        }
        if (!recieved.get())
        {
            return null;
        }
        else
        {
            mLogger.trace("Switch data message: " + new String(result.get().getMessageSpecificContent()));
            return parseATMessage(new String(result.get().getMessageSpecificContent()));
        }
    }


    /**
     * Sent without waiting for a reply, so the only pacing is the 500 ms sleep before the caller's
     * next step. It differs from resetWifiToNormalMode only in the value at byte 4; the routing is
     * the same.
     */
    protected void resetWifiToCommandMode()
    {
        ResetMessage message = new ResetMessage(34);
        message.setByteValue(4, 2);
        message.setByteValue(5, 0);
        MessageBuilder messageBuilder = new MessageBuilder(message).withSourceChannel(MessageBuilder.CHANNEL_USB_LINK).withSourceNode(MessageBuilder.NODE_WIFI_MODULE).withDestinyChannel(MessageBuilder.CHANNEL_DEVICE_ADMINISTRATIVE_FUNCTIONS).withDestinyNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT);
        MePOSSendable sendable = new MePOSSendable(messageBuilder.constructed(), false, MessageBuilder.RESET_COMMAND, null);
        write(sendable);
        lockThread(500);
    }

    protected void resetWifiToNormalMode()
    {
        ResetMessage message = new ResetMessage(34);
        message.setByteValue(4, 18);
        message.setByteValue(5, 0);
        MessageBuilder messageBuilder = new MessageBuilder(message).withSourceChannel(MessageBuilder.CHANNEL_USB_LINK).withSourceNode(MessageBuilder.NODE_WIFI_MODULE).withDestinyChannel(MessageBuilder.CHANNEL_DEVICE_ADMINISTRATIVE_FUNCTIONS).withDestinyNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT);
        MePOSSendable sendable = new MePOSSendable(messageBuilder.constructed(), false, MessageBuilder.RESET_COMMAND, null);
        write(sendable);
        lockThread(500);
    }

    /**
     * Leaves AT command mode; every caller in this class follows it with resetWifiToNormalMode.
     */
    private void sendExitATCommand()
    {
        sendATCommand(new ATCommandBuilder().buildExitAT());
        lockThread(500);
    }

    /**
     * Priority messages go to the front of the queue and are sent before anything already waiting.
     * The sender thread is started under the queue's lock, where it also decides to end, so a
     * message cannot be added just as it ends and then wait for the next write.
     */
    public void write(MePOSSendable sendable)
    {

        try
        {
            sendingQueueLock.lock();
            // Among several priority items the newest goes first: priority A then priority B
            // yields B, A, then the normal messages in arrival order.
            if (sendable.isPriority())
            {
                sendingQueue.addFirst(sendable);
            }
            else
            {
                sendingQueue.add(sendable);
            }

            mLogger.trace(String.format("%s Added to the send queue: %s", sendable.toString(), sendable.getMessage().toString()));
            if (manageSending == null || !manageSending.isAlive())
            {
                manageSending = new ManageSendingThread();
                manageSending.start();
            }
        } finally
        {
            sendingQueueLock.unlock();
        }
    }

    /**
     * Queues a frame that the caller encoded itself, or holds fixed. It is decoded back into its
     * message, so it goes out through the same queue and sending thread as every other message.
     */
    public void write(byte[] frame)
    {
        write(frame, false);
    }

    /**
     * Each lump the fresh decoder returns becomes one queued message with no callback and no reply
     * expected; if it returns none, nothing is queued.
     */
    public void write(byte[] frame, boolean priority)
    {
        for (ByteLump bl : frameDecoder().processByteLump(new ByteLump(frame), 0))
        {
            write(new MePOSSendable(new GAFAMessage(bl.payload), false, (byte) 0, null, priority));
        }
    }

    /**
     * Sends the frame and waits up to timeoutMs for the unit's reply of replyType with the same
     * tag. Returns that reply as a link-layer frame, or an empty array when none comes in time.
     * Every reply shares the one connection, so pool is not used.
     */
    public byte[] writeAndResponseRaw(byte[] frame, byte replyType, int pool, int timeoutMs)
    {
        // The callback stores the reply from whichever thread delivers it; with several frames in
        // one array, the reply that arrives last is the one returned.
        final AtomicReference<GAFAMessage> reply = new AtomicReference<>(null);
        for (ByteLump bl : frameDecoder().processByteLump(new ByteLump(frame), 0))
        {
            MePOSSendable sendable = new MePOSSendable(new GAFAMessage(bl.payload), true, replyType,
                    new MePOSSendable.ResponseCallback()
                    {
                        @Override
                        public void trasmitionFailed(MePOSSendable.TransmitionFailureCode code, String reason)
                        {
                            mLogger.trace("MePOS did not respond: " + reason);
                        }

                        @Override
                        public void responseReceived(GAFAMessage message)
                        {
                            reply.set(message);
                        }
                    });
            write(sendable);
            try
            {
                // join(timeoutMs) bounds the wait even while the sendable is still listed as
                // waiting; a reply arriving after this returns is stored too late to be returned.
                sendable.blocking().join(timeoutMs);
            }
            catch (InterruptedException e)
            {
                mLogger.error(String.format("Operation failed. %s", e.getMessage()));
            }
        }
        // The reply message is rebuilt into a link-layer frame by MessageBuilder.build for the
        // caller.
        return reply.get() == null ? new byte[0] : new MessageBuilder(reply.get()).build();
    }

    /**
     * A new decoder per call keeps caller frames apart from linkDecoder, which handles the
     * incoming stream.
     */
    private LinkDecoder16 frameDecoder()
    {
        LinkDecoder16 decoder = new LinkDecoder16();
        decoder.setCRCEnable(true);
        return decoder;
    }

    /**
     * Blocks until the AT reply arrives or the sendable fails. The outcome is only logged, so
     * callers cannot tell whether the unit accepted the command.
     */
    protected void sendATCommand(ATCommand command)
    {
        MessageBuilder messageBuilder = new MessageBuilder(encodeATCommand(command));
        MePOSSendable sendable = new MePOSSendable(messageBuilder.constructed(), true, MessageBuilder.NOTIFICATION_RAW_DATA, true,
                new MePOSSendable.ResponseCallback()
                {
                    @Override
                    public void trasmitionFailed(MePOSSendable.TransmitionFailureCode code, String reason)
                    {
                        mLogger.trace("MePOS did not respond to the at command");
                    }

                    @Override
                    public void responseReceived(GAFAMessage message)
                    {
                        mLogger.trace("MePOS responded correctly to the at command");
                    }
                }
        );
        write(sendable);
        try
        {
            sendable.blocking().join();
        }
        catch (Exception e)
        {
            mLogger.error(String.format("Operation failed. %s", e.getMessage()));
        }
    }

    /**
     * The instance type is checked before the ping, so non-USB instances fail with no traffic; the
     * ping then blocks until it is answered or times out.
     */
    protected void checkUSBConnection() throws MePOSException
    {
        if (!(this instanceof MePOSConnectionSerialUsb))
        {
            throw new MePOSException("Only supported on USB instance.");
        }
        if (!isMePOSConnected())
        {
            throw new MePOSException("USB is not connected");
        }
    }

    /* Abstract Methods */

    protected abstract boolean openCommunicationChannels();

    protected abstract void openConnection() throws Exception;

    protected abstract void closeConnection();

    /* Communication Methods */

    protected abstract int writeToMePOS(byte[] bytes) throws Exception;

    protected abstract int readFromMePOS(byte[] buffer) throws Exception;

    protected abstract int readFromMePOSRaw(byte[] buffer) throws Exception;

    /* Debug methods */

    protected String bytesToHex(byte[] in, int lenght)
    {
        if (lenght > 0)
        {
            final StringBuilder builder = new StringBuilder();
            int many = 0;
            String separator = "";
            for (byte b : in)
            {
                builder.append(separator).append(String.format("%02x", b));
                separator = "|";
                ++many;
                if (many >= lenght)
                {
                    break;
                }
            }
            return builder.toString();
        }
        else
        {
            return "---";
        }
    }

    /**
     * Fire-and-forget: the thread is neither kept nor joined, so a slow callback does not delay
     * the configuration steps.
     */
    private void notifyCallbackProgressConfig(final MePOSConfigurationCallback callback, final int progress, final String message)
    {
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onConfigurationProgress(progress, message);
            }
        })).start();
    }

    /**
     * Wraps the AT bytes in a SwitchDataMessage addressed to the brain unit's USART0 Wi-Fi
     * channel. Every AT message gets tag number 1.
     */
    private GAFAMessage encodeATCommand(ATCommand command)
    {
        return new MessageBuilder(new SwitchDataMessage(command.byteBuild())).withSourceChannel(MessageBuilder.CHANNEL_USB_LINK).withSourceNode(MessageBuilder.NODE_WIFI_MODULE).withDestinyChannel(MessageBuilder.CHANNEL_USART0_WIFI).withDestinyNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT).withTagNumber(1).withLogger(mLogger).constructed();
    }

    /**
     * Splits on LF or CRLF and returns the last line only if there are at least two:
     * "cmd\r\nvalue" gives "value", while "value" alone gives "NOT AVAILABLE". Trailing empty
     * lines are dropped by split, so "cmd\r\nvalue\r\n" still gives "value".
     */
    private String parseATMessage(String message)
    {
        String[] lines = message.split("\\r?\\n");
        if (lines.length > 1)
        {
            return lines[lines.length - 1];
        }
        return "NOT AVAILABLE";
    }

    /**
     * Pings the brain unit's administrative channel and waits for the PING_COMMAND reply. Returns
     * true only if responseReceived ran before join returned.
     */
    public boolean isMePOSConnected()
    {
        MessageBuilder builder = new MessageBuilder(new PingMessage()).withDestinyNode(MessageBuilder.NODE_MEPOS_BRAIN_UNIT).withDestinyChannel(MessageBuilder.CHANNEL_DEVICE_ADMINISTRATIVE_FUNCTIONS);
        final AtomicBoolean result = new AtomicBoolean(false);
        MePOSSendable sendable = new MePOSSendable(builder.constructed(), true, MessageBuilder.PING_COMMAND,
                new MePOSSendable.ResponseCallback()
                {

                    @Override
                    public void trasmitionFailed(MePOSSendable.TransmitionFailureCode code, String reason)
                    {
                        result.set(false);
                        mLogger.trace("MePOS did not respond to the ping command");
                    }

                    @Override
                    public void responseReceived(GAFAMessage message)
                    {
                        result.set(true);
                        mLogger.trace("MePOS responded correctly to the ping command");
                    }
                }
        );
        write(sendable);
        try
        {
            sendable.blocking().join();
        }
        catch (Exception e)
        {
            mLogger.error(String.format("Operation failed. %s", e.getMessage()));
        }
        return result.get();
    }

    /**
     * No-op callback used by the overloads that take none.
     */
    private MePOSConfigurationCallback getGenericCallBack()
    {
        return new MePOSConfigurationCallback()
        {

            @Override
            public void onConfigurationProgress(int step, String message)
            {
            }

            public void onConfigurationCompleted()
            {
            }
        };
    }


    /* Management */

    private class ManageSendingThread extends Thread
    {
        /**
         * Daemon, so a pending send does not keep the JVM alive.
         */
        public ManageSendingThread()
        {
            setDaemon(true);
        }

        @Override
        public void run()
        {
            // Drains the queue one message at a time. The empty check and the clearing of
            // manageSending happen under sendingQueueLock, the same lock write uses to decide
            // whether to start a new sender.
            while (true)
            {
                MePOSSendable next;
                try
                {
                    sendingQueueLock.lock();
                    next = sendingQueue.poll();
                    if (next == null)
                    {
                        manageSending = null;
                        return;
                    }
                }
                finally
                {
                    sendingQueueLock.unlock();
                }
                mLogger.trace(String.format("%s Processing message in queue", next.toString()));
                // Only the first encoded lump is written; if encoding yields none, nothing is
                // written for this message.
                ByteLump[] bl = linkEncoder.processByteLump(next.getMessage(), 0);
                if (bl.length > 0)
                {
                    int tries = 0;
                    while (true)
                    {
                        // Up to 5 write attempts with no pause between them: tries passes the
                        // check at 0 to 4, and the sixth pass, at 5, reports TIMED_OUT and
                        // dispatches.
                        if (tries++ >= NUM_OF_RETRIES_SENT_PACKAGES)
                        {
                            if (next.getResponseCallback() != null)
                            {
                                mLogger.debug("Message could not be delivered");
                                next.getResponseCallback().trasmitionFailed(MePOSSendable.TransmitionFailureCode.TIMED_OUT, "Message could not be delivered");
                            }
                            mLogger.trace(String.format("%s: Dispatching message", next.toString()));
                            next.dispatch();
                            break;
                        }
                        try
                        {
                            try
                            {
                                // Both waiting-list locks are held across the write and the list
                                // insert. processIncommingMessage needs responsesLock first, so it
                                // cannot look for a match to a quick reply before the message is
                                // listed.
                                responsesLock.lock();
                                commandsLock.lock();
                                writeToMePOS(bl[0].payload);
                                next.sent();
                                // A direct-command message goes only into waitingCommand, never
                                // into waitingResponse as well.
                                if (next.isRequiresDirectCommand())
                                {
                                    waitingCommand.add(next);
                                    mLogger.trace(String.format("%s Message added to the response command waiting list", next.toString()));
                                }
                                else if (next.isRequiresResponse())
                                {
                                    waitingResponse.add(next);
                                    mLogger.trace(String.format("%s Message added to the response waiting list", next.toString()));
                                }
                            }
                            finally
                            {
                                commandsLock.unlock();
                                responsesLock.unlock();
                            }
                            // The polling thread is started only for messages that require a
                            // response, and only after both locks are released.
                            if (next.isRequiresResponse())
                            {
                                if (manageAwating == null || !manageAwating.isAlive())
                                {
                                    manageAwating = new ManageAwatingThread();
                                    manageAwating.start();
                                }
                            }
                            break;
                        }
                        catch (OpenChannelsFailedException ocfe)
                        {
                            // Failing to open channels ends this message at once, with no further
                            // attempts.
                            if (next.getResponseCallback() != null)
                            {
                                mLogger.debug(String.format("Message could not be delivered: %s", ocfe.getMessage()));
                                next.getResponseCallback().trasmitionFailed(MePOSSendable.TransmitionFailureCode.TIMED_OUT, "Message could not be delivered");
                            }
                            mLogger.trace(String.format("%s: Dispatching message", next.toString()));
                            next.dispatch();
                            break;
                        }
                        catch (Exception e)
                        {
                            // Other write errors are logged and the loop tries again straight
                            // away.
                            mLogger.debug("Exception while writing package: " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Sleeps on the calling thread. An interrupt ends the sleep early and is only logged; the
     * interrupt flag stays cleared.
     */
    protected void lockThread(int timeInMilis)
    {
        try
        {
            Thread.sleep(timeInMilis);
        }
        catch (InterruptedException e)
        {
            mLogger.error(e.getMessage());
        }
    }

    private class ManageAwatingThread extends Thread
    {
        public ManageAwatingThread()
        {
            setDaemon(true);
        }

        @Override
        public void run()
        {
            // Polls every TIMEOUT ms while either list has entries; both lists are examined under
            // both locks, taken in the usual order.
            while (true)
            {
                try
                {
                    responsesLock.lock();
                    commandsLock.lock();
                    if (waitingResponse.isEmpty() && waitingCommand.isEmpty())
                    {
                        break;
                    }
                    List<MePOSSendable> servedResponses = new ArrayList<>();
                    for (MePOSSendable waiting : waitingResponse)
                    {
                        // An expired message that can still be resent is refreshed and queued
                        // again; the sender lists it again after writing, so it is removed here in
                        // either case.
                        if (waiting.expiredResponseWating())
                        {
                            mLogger.trace(String.format("%s: Waiting expired", waiting.toString()));
                            if (waiting.canResend())
                            {
                                mLogger.trace(String.format("%s: Trying to resend", waiting.toString()));
                                waiting.refresh();
                                // write takes sendingQueueLock while this thread holds both list
                                // locks; the sender never holds sendingQueueLock while waiting for
                                // them, so no deadlock forms.
                                write(waiting);
                            }
                            else
                            {
                                mLogger.trace(String.format("%s: Resend attempts exhausted", waiting.toString()));
                                if (waiting.getResponseCallback() != null)
                                {
                                    waiting.getResponseCallback().trasmitionFailed(MePOSSendable.TransmitionFailureCode.TIMED_OUT, "Response not received for this command");
                                }
                                mLogger.trace(String.format("%s: Dispatching message", waiting.toString()));
                                waiting.dispatch();
                                // On WIFI, a message that runs out of resends also triggers a
                                // reconnect of the Wi-Fi connection.
                                if (type == MePOSConnectionType.WIFI)
                                {
                                    ((MePOSConnectionWiFi) AbstractConnectionManager.this).reconnect();
                                }
                            }
                            servedResponses.add(waiting);
                        }
                    }
                    // Removal waits until after the loop, since removing while iterating would
                    // throw ConcurrentModificationException.
                    for (MePOSSendable srvd : servedResponses)
                    {
                        waitingResponse.remove(srvd);
                    }
                    List<MePOSSendable> servedCommands = new ArrayList<>();
                    // waitingCommand entries get the same response-expiry and resend rule here as
                    // waitingResponse entries.
                    for (MePOSSendable waiting : waitingCommand)
                    {
                        if (waiting.expiredResponseWating())
                        {
                            mLogger.trace(String.format("%s: Waiting for command expired", waiting.toString()));
                            if (waiting.canResend())
                            {
                                mLogger.trace(String.format("%s: Trying to resend", waiting.toString()));
                                waiting.refresh();
                                write(waiting);
                            }
                            else
                            {
                                mLogger.trace(String.format("%s: Resend attempts exhausted", waiting.toString()));
                                if (waiting.getResponseCallback() != null)
                                {
                                    waiting.getResponseCallback().trasmitionFailed(MePOSSendable.TransmitionFailureCode.TIMED_OUT, "Response not received for this command");
                                }
                                mLogger.trace(String.format("%s: Dispatching message", waiting.toString()));
                                waiting.dispatch();
                                if (type == MePOSConnectionType.WIFI)
                                {
                                    ((MePOSConnectionWiFi) AbstractConnectionManager.this).reconnect();
                                }
                            }
                            servedCommands.add(waiting);
                        }
                    }
                    for (MePOSSendable srvd : servedCommands)
                    {
                        waitingCommand.remove(srvd);
                    }
                    if (waitingResponse.isEmpty() && waitingCommand.isEmpty())
                    {
                        break;
                    }
                }
                finally
                {
                    commandsLock.unlock();
                    responsesLock.unlock();
                }
                // Sleeps with no lock held, so the receive and send paths can run between polls.
                lockThread(TIMEOUT);
            }
        }
    }

    private class ManageAwatingCommandThread extends Thread
    {
        public ManageAwatingCommandThread()
        {
            setDaemon(true);
        }

        @Override
        public void run()
        {
            // Started from processIncommingMessage once a reply moves a message to waitingCommand.
            // It uses expiredCommandWating and never resends: an expired entry gets TIMED_OUT and
            // is dispatched.
            while (true)
            {
                try
                {
                    commandsLock.lock();
                    if (waitingCommand.isEmpty())
                    {
                        break;
                    }
                    List<MePOSSendable> served = new ArrayList<>();
                    for (MePOSSendable waiting : waitingCommand)
                    {
                        if (waiting.expiredCommandWating())
                        {
                            mLogger.trace(String.format("%s: Waiting for command expired", waiting.toString()));
                            if (waiting.getResponseCallback() != null)
                            {
                                waiting.getResponseCallback().trasmitionFailed(MePOSSendable.TransmitionFailureCode.TIMED_OUT, "Response not received for this command");
                            }
                            mLogger.trace(String.format("%s: Dispatching message", waiting.toString()));
                            waiting.dispatch();
                            served.add(waiting);
                        }
                    }
                    for (MePOSSendable srvd : served)
                    {
                        waitingCommand.remove(srvd);
                    }
                    if (waitingCommand.isEmpty())
                    {
                        break;
                    }
                }
                finally
                {
                    commandsLock.unlock();
                }
                lockThread(TIMEOUT);
            }
        }
    }

    /**
     * Each decoded frame is either a command from the unit or a reply to something sent. Commands
     * notify listeners, complete a waitingCommand entry and are acknowledged; replies complete or
     * advance a waitingResponse entry.
     */
    protected void processIncommingMessage(byte[] bytes, int len)
    {
        // A null buffer or zero length is ignored and leaves malformed unchanged.
        if (null == bytes || len == 0)
        {
            return;
        }

        // Only the first len bytes are copied, since the read buffer can be larger than the data
        // read.
        byte[] decoding = new byte[len];
        System.arraycopy(bytes, 0, decoding, 0, len);

        ByteLump[] processedByteLumps = linkDecoder.processByteLump(new ByteLump(decoding), 0);
        // A chunk that yields no frame leaves malformed as it is.
        if (processedByteLumps.length > 0)
        {
            malformed = 0;

            for (ByteLump bl : processedByteLumps)
            {
                GAFAMessage decoded = new GAFAMessage(bl.payload);
                mLogger.trace(String.format("Message received: %s", decoded.toString()));
                if (decoded.isCommand())
                {
                    if (decoded.getType() == 69)
                    {
                        mLogger.trace("Message received is an error notification");
                        if (meListener != null)
                        {
                            // Content byte 0 picks the code: e.g. 0x03 gives UNACCEPTED_VALUE, and
                            // anything outside 0x01 to 0x06 gives UNKNOWN.
                            byte code = decoded.getMessageSpecificContent()[0];
                            MePOSErrorCode found;
                            switch (code)
                            {
                                case 0x01:
                                    found = MePOSErrorCode.NOT_IMPLEMENTED;
                                    break;
                                case 0x02:
                                    found = MePOSErrorCode.LENGTH_INCORRECT;
                                    break;
                                case 0x03:
                                    found = MePOSErrorCode.UNACCEPTED_VALUE;
                                    break;
                                case 0x04:
                                    found = MePOSErrorCode.NOT_ACCEPTED;
                                    break;
                                case 0x05:
                                    found = MePOSErrorCode.DATA_UNAVAILABLE;
                                    break;
                                case 0x06:
                                    found = MePOSErrorCode.FAILURE;
                                    break;
                                default:
                                    found = MePOSErrorCode.UNKNOWN;
                                    break;
                            }
                            mLogger.trace(String.format("Error received from MePOS '%s'", found.getDescription()));
                            // The listener's exceptions are caught, so they do not stop the
                            // remaining frames or the acknowledgement.
                            try
                            {
                                meListener.MePOSErrorRecieved(found);
                            }
                            catch (Exception e)
                            {
                                mLogger.debug(String.format("Error while invoking the MePOSError listener, %s", e.getMessage()));
                            }
                        }
                    }
                    else if (decoded.getType() == MessageBuilder.GET_SET_REG_OR_IO_LEVEL)
                    {
                        mLogger.trace("Message received is an io state change notification");
                        if (ioscListener != null)
                        {
                            MePOSCosmeticLEDsColours found = MePOSCosmeticLEDsColours.UNKNOWN;
                            mLogger.trace(String.format("IO LED's colour has changed to '%s'", found.toString()));
                            try
                            {
                                ioscListener.IOStateChanged(found);
                            }
                            catch (Exception e)
                            {
                                mLogger.debug(String.format("Error while invoking the IOStateChange listener, %s", e.getMessage()));
                            }
                        }
                    }
                    else if (decoded.getType() == MessageBuilder.NOTIFICATION_RAW_DATA)
                    {
                        mLogger.trace("Message received is an printer notification");
                    }
                    else
                    {
                        mLogger.trace("Message received is an unknown command");
                    }
                    // The first waitingCommand entry expecting this command's type is completed;
                    // the match uses type only, not sequence.
                    try
                    {
                        commandsLock.lock();
                        List<MePOSSendable> served = new ArrayList<>();
                        for (MePOSSendable waiting : waitingCommand)
                        {
                            if (waiting.getPackageExpected() == decoded.getType())
                            {
                                mLogger.trace(String.format("Command received was associated to the original message: %s %s", waiting.toString(), waiting.getMessage().toString()));
                                if (waiting.getResponseCallback() != null)
                                {
                                    waiting.getResponseCallback().responseReceived(decoded);
                                }
                                mLogger.trace(String.format("%s: Dispatching message", waiting.toString()));
                                waiting.dispatch();
                                served.add(waiting);
                                break;
                            }
                        }
                        for (MePOSSendable srvd : served)
                        {
                            waitingCommand.remove(srvd);
                        }
                    }
                    finally
                    {
                        commandsLock.unlock();
                    }
                    // Every command is answered with an empty non-command frame that swaps source
                    // and destination and echoes the type, with the sequence as tag. It is queued
                    // as priority, so it goes ahead of pending messages.
                    SwitchDataMessage reply = new SwitchDataMessage(new byte[]{});
                    reply.setCommand(false);
                    MessageBuilder builder = new MessageBuilder(reply).withSourceNode(decoded.getDestNode()).withSourceChannel(decoded.getDestChannel()).withDestinyNode(decoded.getSourceNode()).withDestinyChannel(decoded.getSourceChannel()).withType(decoded.getType()).withTagNumber(decoded.getSequence());
                    MePOSSendable sendable = new MePOSSendable(builder.constructed(), false, (byte) 0, null, true);
                    write(sendable);
                    mLogger.trace("Acknowledege sent back to MePOS");
                }
                else
                {
                    // Replies match by expected type and by the sequence of the sent message; only
                    // the first match is taken.
                    try
                    {
                        responsesLock.lock();
                        List<MePOSSendable> served = new ArrayList<>();
                        for (MePOSSendable waiting : waitingResponse)
                        {
                            if (waiting.getPackageExpected() == decoded.getType() && waiting.getMessage().getSequence() == decoded.getSequence())
                            {
                                // A message that also needs a command moves to waitingCommand and
                                // is not dispatched yet. commandsLock is taken inside
                                // responsesLock, in the usual order.
                                if (waiting.isRequiresCommand())
                                {
                                    try
                                    {
                                        commandsLock.lock();
                                        mLogger.trace(String.format("%s: Adding message to waiting for command", waiting.toString()));
                                        waitingCommand.add(waiting);
                                    }
                                    finally
                                    {
                                        commandsLock.unlock();
                                    }
                                    // The command-waiting thread is started only here.
                                    if (manageAwatingCommand == null || !manageAwatingCommand.isAlive())
                                    {
                                        manageAwatingCommand = new ManageAwatingCommandThread();
                                        manageAwatingCommand.start();
                                    }
                                }
                                else
                                {
                                    // Otherwise the reply completes the message: the callback runs
                                    // first, then dispatch.
                                    if (waiting.getResponseCallback() != null)
                                    {
                                        waiting.getResponseCallback().responseReceived(decoded);
                                    }
                                    mLogger.trace(String.format("%s: Dispatching message", waiting.toString()));
                                    waiting.dispatch();
                                }
                                served.add(waiting);
                                break;
                            }
                        }
                        for (MePOSSendable srvd : served)
                        {
                            waitingResponse.remove(srvd);
                        }
                    }
                    finally
                    {
                        responsesLock.unlock();
                    }
                }
            }
        }
    }
}
