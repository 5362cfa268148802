import java.nio.charset.StandardCharsets;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

/** Prints a short receipt on the LAN printer at the address given, as an app would. */
public class PrintReceipt {
	public static void main(String[] args) throws StarIOPortException {
		String settings = args.length > 1 ? args[1] : "9100";
		StarIOPort port = StarIOPort.getPort("TCP:" + args[0], settings, 10000);
		try {
			StarPrinterStatus status = port.retreiveStatus();
			System.out.println("offline: " + status.offline + ", cover open: " + status.coverOpen
					+ ", paper empty: " + status.receiptPaperEmpty);
			System.out.println("firmware: " + port.getFirmwareInformation());

			port.beginCheckedBlock();
			byte[] receipt = "Coffee      2.50\nCake        3.20\nTotal       5.70\n\n\u001bd\u0003"
					.getBytes(StandardCharsets.US_ASCII);
			port.writePort(receipt, 0, receipt.length);
			status = port.endCheckedBlock();
			System.out.println(status.offline ? "printing failed: printer offline" : "printed");
		} finally {
			StarIOPort.releasePort(port);
		}
	}
}
