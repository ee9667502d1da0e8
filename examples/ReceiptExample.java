/*
 * Connects a WIFI MePOS instance to a unit on the loopback host, at the port named by the
 * MEPOS_PORT environment variable, then builds a five-line receipt, prints it and prints the
 * firmware version. print returns before the job ends, so the main thread blocks on a one-count
 * latch. Either printer callback counts the latch down, whether the job completed or failed. The
 * wait gives up after 30 seconds and its result is not checked, so the firmware version is read
 * whether or not the job ended.
 */
import com.belnelor.meposconnect.MePOS;
import com.belnelor.meposconnect.MePOSConnectionType;
import com.belnelor.meposconnect.MePOSException;
import com.belnelor.meposconnect.MePOSPrinterCallback;
import com.belnelor.meposconnect.MePOSReceipt;
import com.belnelor.meposconnect.MePOSReceiptPriceLine;
import com.belnelor.meposconnect.MePOSReceiptSingleCharLine;
import com.belnelor.meposconnect.MePOSReceiptTextLine;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Prints a short receipt on the MePOS at 127.0.0.1, port MEPOS_PORT, over its TCP link (README).
 */
public class ReceiptExample {

    public static void main(String[] args) throws Exception {
        MePOS mePOS = new MePOS(MePOSConnectionType.WIFI);
        // Integer.parseInt throws NumberFormatException when MEPOS_PORT is unset (null) or is not
        // a number, so the program stops before any connection is tried.
        mePOS.getConnectionManager().setConnectionPort(Integer.parseInt(System.getenv("MEPOS_PORT")));
        mePOS.getConnectionManager().setConnectionIPAddress("127.0.0.1");
        System.out.println("MePOS connected: " + mePOS.isMePOSConnected());

        MePOSReceipt receipt = new MePOSReceipt();
        receipt.addLine(new MePOSReceiptTextLine("Corner Cafe", MePOS.TEXT_STYLE_BOLD, MePOS.TEXT_SIZE_WIDE, MePOS.TEXT_POSITION_CENTER));
        receipt.addLine(new MePOSReceiptSingleCharLine('-'));
        receipt.addLine(new MePOSReceiptPriceLine("Flat white", MePOS.TEXT_STYLE_NONE, "\u20ac3.20", MePOS.TEXT_STYLE_NONE));
        receipt.addLine(new MePOSReceiptPriceLine("Total", MePOS.TEXT_STYLE_BOLD, "\u20ac3.20", MePOS.TEXT_STYLE_BOLD));
        receipt.addLine(new MePOSReceiptTextLine("Thank you", MePOS.TEXT_STYLE_ITALIC, MePOS.TEXT_SIZE_NORMAL, MePOS.TEXT_POSITION_CENTER));

        // One count is enough: completion and error both count down, and a further countDown on a
        // latch already at zero has no effect.
        CountDownLatch done = new CountDownLatch(1);
        mePOS.print(receipt, new MePOSPrinterCallback() {
            public void onPrinterStarted(MePOSConnectionType type, String ipAddress) {
                System.out.println("Printing on " + ipAddress);
            }

            public void onPrinterCompleted(MePOSConnectionType type, String ipAddress) {
                System.out.println("Printed");
                done.countDown();
            }

            public void onPrinterError(MePOSException exception) {
                System.out.println("Printer error: " + exception.getMessage());
                done.countDown();
            }
        });
        done.await(30, TimeUnit.SECONDS);
        System.out.print(mePOS.getFWVersion());
    }
}
