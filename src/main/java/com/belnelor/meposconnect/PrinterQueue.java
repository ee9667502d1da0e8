/*
 * Queues receipts for printing and feeds them to the printer controller one at a time from a
 * background thread. Each receipt is stored with its callback in two parallel static lists, so
 * every PrinterQueue instance shares the same queue. The first add with no thread running starts
 * the thread. The thread then polls every 200 ms and prints the head receipt whenever IS_PRINTING
 * is false and the controller is not busy. After more than 30 polls in a row that cannot print,
 * the head receipt is dropped and its callback gets an error; the thread clears itself and exits
 * once the queue is empty.
 */
package com.belnelor.meposconnect;

import com.belnelor.meposconnect.log.MePOSLogger;

import java.util.LinkedList;
import java.util.List;

class PrinterQueue {

    /**
     * Receipts waiting to print, oldest first; entry i pairs with entry i of CALLBACK_QUEUE, and
     * both lists are added to and removed from together under this list's lock.
     */
    private static final List<MePOSReceipt> QUEUE = new LinkedList<MePOSReceipt>();
    /**
     * Callbacks matching QUEUE index for index; never holds null, because addToQueue substitutes a
     * stub.
     */
    private static final List<MePOSPrinterCallback> CALLBACK_QUEUE = new LinkedList<MePOSPrinterCallback>();
    private MePOSPrinterController mePOSPrinterController;
    private MePOSLogger mlogger;
    /**
     * Checked before every print attempt; while it is true the head receipt stays queued and each
     * poll counts as a retry.
     */
    static boolean IS_PRINTING = false;
    /**
     * Consecutive polls that could not print; it is reset after a receipt is handed to the
     * controller and after an error is reported.
     */
    private static int numberOfRetries = 0;
    /**
     * An error is reported on the 31st failing poll; with the 200 ms pause per poll that is
     * roughly six seconds of waiting.
     */
    private static final int MAX_NUM_RETRIES = 30;
    // The one thread that prints the queue; started and ended under the queue's lock.
    private static Thread printingThread;

    PrinterQueue(final MePOSPrinterController mePOSPrinterController, MePOSLogger logger){
        this.mePOSPrinterController = mePOSPrinterController;
        this.mlogger = logger;
    }


    /**
     * Queues the receipt with no caller callback, so a StubPrinterCallback receives its events.
     */
    int addToQueue(final MePOSReceipt mePOSReceipt) {

        return addToQueue(mePOSReceipt, null);
    }

    /**
     * Returns 0 once the receipt is queued and 1 if anything throws, including requestPrinterID,
     * which runs before the lock on every add. A failure before QUEUE.add leaves the receipt out
     * of the queue.
     */
    int addToQueue(final MePOSReceipt mePOSReceipt, final MePOSPrinterCallback mePOSPrinterCallback) {


        try {

            mePOSPrinterController.getLogger().trace("Adding a new receipt...");

            mePOSPrinterController.requestPrinterID();

            synchronized (QUEUE) {
                QUEUE.add(mePOSReceipt);

                //add a callback. If null is given, put "Stub" object
                CALLBACK_QUEUE.add(mePOSPrinterCallback == null ? new StubPrinterCallback() : mePOSPrinterCallback);

                // The thread sets printingThread to null under this same lock when it finds the
                // queue empty. An add therefore either sees a live thread that will still pick up
                // the new receipt, or starts a fresh one.
                if (printingThread == null) {
                    printingThread = new PrintingThread();
                    printingThread.start();
                }
            }
        } catch (Exception e) {
            mePOSPrinterController.getLogger().debug("Exception while adding a recipt on the queue: " + e.toString());
            return 1;
        }

        return 0;
    }




    private class PrintingThread extends Thread {
        @Override
        public void run() {
            try {
                // Short delay before the first check, so receipts added right after this one can
                // join the same run.
                Thread.sleep(100);
            } catch (Exception e) {
                mlogger.error("Printing thread sleep interrupted");
            }
            while (true)
            {
                // The emptiness check and the thread's exit happen under the lock that addToQueue
                // uses, so no receipt can be added unseen between them.
                synchronized (QUEUE) {
                    if (QUEUE.isEmpty()) {
                        printingThread = null;
                        return;
                    }
                }
                mlogger.info("Printing receipts, queue size: " + QUEUE.size());

                MePOSPrinterCallback callback = null;
            	try
            	{
            		// All three conditions must hold to print; otherwise this poll counts toward
            		// MAX_NUM_RETRIES.
            		if (QUEUE.size()> 0 && !IS_PRINTING && !mePOSPrinterController.isPrinterBusy())
            		{

		                final MePOSReceipt nextReceiptToPrint;
		                // Head receipt and head callback are removed in one locked step so the two
		                // lists stay aligned.
		                synchronized (QUEUE) {
		                    nextReceiptToPrint = QUEUE.remove(0);
		                    callback = CALLBACK_QUEUE.remove(0);
		                }
		
		                // The callback is kept in a local so the catch below can report a failure
		                // to this receipt's own caller.
		                mePOSPrinterController.print(nextReceiptToPrint, callback);
		                numberOfRetries = 0;
		                mlogger.info("Printer sent. Remaining receipts: " + QUEUE.size());
		
            		}
            		else
            		{
            			// Example: the printer stays busy for 31 polls, so numberOfRetries reaches
            			// 31, exceeds 30, and the head receipt is abandoned.
            			numberOfRetries++;
            			if (numberOfRetries > MAX_NUM_RETRIES)
            				sendPrinterError();
            		}

            	
            	}
            	catch (Exception e)
            	{
                    mlogger.error(e.getMessage());
                    // A receipt already taken off the queue reports its own failure.
                    if (callback != null)
                        mePOSPrinterController.notifyPrinterError(callback, new MePOSException("Printer is not responding."));
                    else
                        sendPrinterError();
				}

		        // This pause sets the polling rate and so the time span that MAX_NUM_RETRIES
		        // represents.
		        try {
		            Thread.sleep(200);
		        } catch (Exception e) {
		            mlogger.error("Printing thread sleep interrupted");
		        }

            }
        }
    }


    /**
     * Removes the head receipt without printing it and passes "Printer is not responding." to its
     * callback. The counter is reset first so the next receipt starts with a full set of retries.
     */
    private void sendPrinterError() {

        	numberOfRetries = 0;
        	final MePOSPrinterCallback callback;
        	synchronized (QUEUE) {
         	    QUEUE.remove(0);
         	    callback = CALLBACK_QUEUE.remove(0);
        	}
         	
        	mePOSPrinterController.notifyPrinterError(callback, new MePOSException("Printer is not responding."));
    }
}
