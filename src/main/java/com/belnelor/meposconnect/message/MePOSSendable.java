/*
 * Wraps one GAFAMessage for sending, together with what the sender expects back: whether a
 * response or command is needed, the expected package byte, a callback and a priority flag. One
 * timestamp, set at construction and reset by refresh, drives three timeouts: 2000 ms for a
 * response, 4000 ms for a command and 5000 ms for self-shutdown in blocking. The dispatched flag
 * ends a blocking wait, and a message that needs no response starts out already dispatched. A send
 * counter limits resends, and identity rests on a random UUID used by equals, hashCode and
 * toString.
 */
package com.belnelor.meposconnect.message;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import uk.co.ralverel.gaffa.protocol.messages.GAFAMessage;

public class MePOSSendable {

    private final int MAX_WATING_TIME = 2000;
    private final int MAX_WATING_COMMAND_TIME = 4000;
    private final int SELF_SHUTDOWN_TIME = 5000;
    private final int MAX_RESEND_TIMES = 3;


    /**
     * Random for each instance, so two sendables wrapping the same message are still unequal.
     */
    private String id = UUID.randomUUID().toString();
    private GAFAMessage message;

    private boolean requiresResponse;
    private boolean requiresCommand;
    private boolean requiresDirectCommand;
    private byte packageExpected;
    private ResponseCallback responseCallback;

    /**
     * Atomic because the thread started by blocking reads it while other threads may call refresh.
     */
    private AtomicLong tmsp = new AtomicLong();
    private boolean priority;

    public GAFAMessage getMessage() {
        return message;
    }

    public boolean isRequiresResponse() {
        return requiresResponse;
    }

    public boolean isRequiresCommand() {
        return requiresCommand;
    }

    public boolean isRequiresDirectCommand() { return requiresDirectCommand; }

    public byte getPackageExpected() {
        return packageExpected;
    }

    public ResponseCallback getResponseCallback() {
        return responseCallback;
    }

    /**
     * Marks the sendable as finished; a running blocking thread sees the flag and stops polling.
     */
    public void dispatch() {
        dispatched.set(true);
    }

    public boolean isPriority() {
        return priority;
    }

    private int sent = 0;

    public void sent() {
        this.sent++;
    }

    /**
     * True while sent is 0, 1 or 2, so the third call to sent ends resending.
     */
    public boolean canResend() {
        if (this.sent < MAX_RESEND_TIMES)
            return true;
        else
            return false;
    }

    /**
     * Restarts all three timeout windows from now.
     */
    public void refresh() {
        this.tmsp.set(System.currentTimeMillis());
    }


    public MePOSSendable(GAFAMessage message, boolean requiresResponse, byte packageExpected, ResponseCallback responseCallback) {
        this.message = message;
        this.requiresResponse = requiresResponse;
        this.packageExpected = packageExpected;
        this.responseCallback = responseCallback;
        this.tmsp.set(System.currentTimeMillis());
        // With nothing to wait for, a blocking thread started later exits at once.
        if (!requiresResponse)
            dispatch();
    }

    public MePOSSendable(GAFAMessage message, boolean requiresResponse, byte packageExpected, ResponseCallback responseCallback, boolean priority) {
        this(message, requiresResponse, packageExpected, responseCallback);
        this.priority = priority;
    }

    /**
     * Each overload sets only one extra flag after the chained constructor; priority,
     * requiresCommand and requiresDirectCommand stay false unless their own overload is used.
     */
    public MePOSSendable(GAFAMessage message, boolean requiresResponse, boolean requiresCommand, byte packageExpected, ResponseCallback responseCallback) {
        this(message, requiresResponse, packageExpected, responseCallback);
        this.requiresCommand = requiresCommand;
    }

    public MePOSSendable(GAFAMessage message, boolean requiresResponse, byte packageExpected, boolean requiresDirectCommand, ResponseCallback responseCallback) {
        this(message, requiresResponse, packageExpected, responseCallback);
        this.requiresDirectCommand = requiresDirectCommand;
    }

    /**
     * The comparison is strict: at exactly 2000 ms elapsed this still returns false, and only 2001
     * ms returns true.
     */
    public boolean expiredResponseWating() {
        if (System.currentTimeMillis() - this.tmsp.get() > MAX_WATING_TIME)
            return true;
        return false;
    }

    public boolean expiredCommandWating() {
        if (System.currentTimeMillis() - this.tmsp.get() > MAX_WATING_COMMAND_TIME)
            return true;
        return false;
    }

    private boolean mustShutDown() {
        if (System.currentTimeMillis() - this.tmsp.get() > SELF_SHUTDOWN_TIME)
            return true;
        return false;
    }

    private AtomicBoolean dispatched = new AtomicBoolean(false);

    /**
     * Starts and returns a thread that checks the dispatched flag every 8 ms until dispatch is
     * called. If 5000 ms pass since the last refresh first, it reports UNKNOWN to the callback,
     * when there is one, and marks the sendable as dispatched. An interrupt ends the loop without
     * calling the callback. A caller can join the returned thread to wait for either outcome.
     */
    public Thread blocking() {
        Thread block = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!dispatched.get()) {
                    if (mustShutDown()) {
                        if (responseCallback != null)
                            responseCallback.trasmitionFailed(TransmitionFailureCode.UNKNOWN, "Task had to self shut down");
                        dispatch();
                        break;
                    }
                    try {
                        Thread.sleep(8);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        });
        block.start();

        return block;
    }


    // ENUMS
    public enum TransmitionFailureCode {
        NOT_RESPONSE,
        TIMED_OUT,
        UNKNOWN,
    }


    public interface ResponseCallback {
        public void trasmitionFailed(TransmitionFailureCode code, String reason);

        public void responseReceived(GAFAMessage response);
    }


    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the UUID, not on the message or any flag.
        if (obj != null && obj instanceof MePOSSendable)
            if (this.id.equals(((MePOSSendable) obj).id))
                return true;
        return false;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        return this.id.toString();
    }

}
