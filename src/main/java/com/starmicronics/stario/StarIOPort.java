package com.starmicronics.stario;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * <span class="locale-japanese">StarIOPortクラス。</span>
 * 
 * <span class="locale-english">This is the StarIOPort class.
 * The StarIOPort is an abstract class for the communication ports of printers.
 * Its static methods search for printers and open and release ports.</span>
 *
 */
public abstract class StarIOPort {
	/**
	 * <span class="locale-japanese">対応機種タイプ。</span>
	 * 
	 * <span class="locale-english">Supported model types.</span>
	 *
	 */
	private enum ModelType {
		/**
		 * These names are matched only as case-insensitive substrings of the settings or model
		 * string. Renaming PORTABLE changes which port class getPort picks and which models
		 * compressRasterData accepts.
		 */
		DESKTOP,
	
		DKAIRCASH,
	
		PORTABLE,
	
		MPOP
	};

	/**
	 * <span class="locale-japanese">エミュレーションモード。</span>
	 * 
	 * <span class="locale-english">Emulation mode.</span>
	 *
	 */
	private enum EmulationMode {
		/**
		 * <span class="locale-japanese">スタープリンタ用のコマンドモード。</span>
		 * 
		 * <span class="locale-english">Command mode for Star printers.</span>
		 */
		STAR,
	
		/**
		 * <span class="locale-japanese">ESC/POS互換プリンタ用のコマンドモード。</span>
		 * 
		 * <span class="locale-english">Command mode for ESC/POS compatible printers.</span>
		 */
		ESCPOS
	};
	
	/**
	 * <span class="locale-japanese">portName。</span>
	 * 
	 * <span class="locale-english">Port name.</span>
	 */
	private String portName = "";
	
	/**
	 * <span class="locale-japanese">portSetting。</span>
	 * 
	 * 
	 * <span class="locale-english">Port setting.</span>
	 */
	private String portSettings = "";
	
	/**
	 * <span class="locale-japanese">openCount。</span>
	 * 
	 * 
	 * <span class="locale-english">Open count.</span>
	 */
	private int openCount = 0;
	
	/**
	 * <span class="locale-japanese">openPorts。</span>
	 * 
	 * 
	 * <span class="locale-english">Open ports.</span>
	 */
	private static final Vector<StarIOPort> openPorts = new Vector<StarIOPort>();
	
	/**
	 * <span class="locale-japanese">writePortメソッド。</span>
	 * 
	 * <span class="locale-english">writePort method.<br />
	 * Sends a data command to the printer. Before using this method, call the <br />
	 * getPort method (static method) of the StarIOPort class to open a communication port.</span>
	 * 
	 * @param command <span class="locale-japanese">出力データを格納したバイト型配列</span>
	 * 				  <span class="p locale-english">Contains output data</span>
	 * @param offset <span class="locale-japanese">出力データ配列の先頭オフセット</span>
	 * 				 <span class="p locale-english">First offset of output data array</span>
	 * @param size <span class="locale-japanese">出力データの長さ</span>
	 * 			   <span class="p locale-english">Byte size of the output data</span>
	 * @throws StarIOPortException <span class="locale-japanese">書き込みに失敗した場合。</span>
	 * 							   <span class="p locale-english">Throws an exception when the communication fails.</span> 
	 */
	public abstract void writePort(byte[] command, int offset, int size) throws StarIOPortException;

	/**
	 * <span class="locale-japanese">readPortメソッド。</span>
	 * 
	 * <span class="locale-english">readPort method. Receives a response from the printer.<br />
	 * Before calling this method, use the getPort method (static method) of the <br />
	 * StarIOPort class to open the communication port.</span>
	 * 
	 * @param readBuffer <span class="locale-japanese">読み込み用バッファ</span>
	 * 					 <span class="p locale-english">Buffer the read data is stored in</span> 
	 * @param offset <span class="locale-japanese">読み込みバッファの先頭オフセット</span>
	 * 				 <span class="p locale-english">First offset in the read buffer</span>
	 * @param size <span class="locale-japanese">読み込むバイト数</span>
	 * 			   <span class="p locale-english">Number of bytes to read</span>
	 * @return <span class="locale-japanese">実際に読み込まれたバイト数</span>
	 * 		   <span class="p locale-english">Actual number of read bytes returned.</span> 
	 * @throws StarIOPortException <span class="locale-japanese">読み込みに失敗した場合。</span>
	 * 							   <span class="p locale-english">Throws an exception when the communication fails.</span> 
	 */
	public abstract int readPort(byte[] readBuffer, int offset, int size) throws StarIOPortException;

	/**
	 * <span class="locale-japanese">closePortメソッド。</span>
	 * 
	 * <span class="locale-english">closePort method.</span> 
	 * @throws StarIOPortException <span class="locale-japanese">クローズに失敗した場合。</span>
	 * 							   <span class="p locale-english">Throws an exception when the closing fails.</span> 
	 */
	protected abstract void closePort() throws StarIOPortException;
	
	/**
	 * <span class="locale-japanese">retreiveStatusメソッド。</span>
	 * 
	 * <span class="locale-english">retreiveStatus method.</span>
	 * @return <span class="locale-japanese">取得されたプリンタステータス。</span>
	 * 		   <span class="p locale-english">Acquired printer status.</span> 
	 * @throws StarIOPortException <span class="locale-japanese">エラーが発生した場合。</span>
	 * 							    <span class="p locale-english">Throws the exception when an error occurs.</span> 
	 */
	public abstract StarPrinterStatus retreiveStatus() throws StarIOPortException;
	
	/**
	 * <span class="locale-japanese">searchPrinterメソッド。</span>
	 * 
	 * <span class="locale-english">searchPrinter method.<br />
	 * This method retrieves the information about the printers connected 
	 * to Bluetooth or LAN (TCP).</span>
	 * 
	 * @param target <span class="locale-japanese">"TCP:"、 "BT:" または "StarIOVer:" のいずれかを選択可。</span>
	 * 				 <span class="p locale-english">"TCP:", "BT:" or "StarIOVer:" can be selected.</span> 
	 * @return <span class="locale-japanese">ターゲットに存在するポートの詳細情報。</span>
	 * 		   <span class="p locale-english">List of available ports on the target.</span>
	 * @throws StarIOPortException <span class="locale-japanese">ターゲットが無効な場合。"StarIOVer:" の場合はバージョンをメッセージに持ちます。</span>
	 * 							    <span class="p locale-english">Throws the exception if the target is invalid. For "StarIOVer:" the message holds the version.</span>
	 */
	public static synchronized ArrayList<PortInfo> searchPrinter(String target) throws StarIOPortException {
		// Upper-casing makes the prefixes case-insensitive, so "tcp:" works. A null target throws
		// NullPointerException here, not StarIOPortException.
		target = target.toUpperCase();
		ArrayList<PortInfo> lstPortInfo = new ArrayList<PortInfo>();
		
		if (target.startsWith("TCP:")) {
			lstPortInfo.addAll(TCPPort.searchTcpPorts());
		} else if (target.startsWith("BT:")) {
			lstPortInfo.addAll(BluetoothPort.listBluetoothPorts(target));
		} else if (target.startsWith("STARIOVER:")) {
			// "StarIOVer:" never returns a list. The version string comes back as the exception
			// message, so callers must catch the exception to read it.
			throw new StarIOPortException(getStarIOVersion());
		} else {
			throw new StarIOPortException("Invalid argument.");
		}
		return lstPortInfo;
	}
	
	/**
	 * <span class="locale-japanese">searchPrinterメソッド。</span>
	 * 
	 * <span class="locale-english">searchPrinter method.</span>
	 * @param target <span class="locale-japanese">"USB:"、"TCP:" または "BT:"、のいずれかを選択可。</span>
	 * 				 <span class="p locale-english">"USB:","TCP:" or "BT:" can be selected.</span> 
	 * @param context <span class="locale-japanese">アプリケーションのコンテキスト。</span>
	 *                <span class="p locale-english">Application Context.</span> 
	 * @return <span class="locale-japanese">ターゲットに存在するポートの詳細情報。</span>
	 * 		   <span class="p locale-english">List of available ports on the target.</span> 
	 * @throws StarIOPortException <span class="locale-japanese">ターゲットが無効な場合。</span>
	 * 							   <span class="p locale-english">Throws the exception if the target is invalid.</span>
	 */
	public static synchronized ArrayList<PortInfo> searchPrinter(String target, Context context) throws StarIOPortException {
		target = target.toUpperCase();
		ArrayList<PortInfo> lstPortInfo = new ArrayList<PortInfo>();
		
		if (target.startsWith("TCP:")) {
			lstPortInfo.addAll(TCPPort.searchTcpPorts());
		} else if (target.startsWith("BT:")) {
			lstPortInfo.addAll(BluetoothPort.listBluetoothPorts(target));
		} else if (target.startsWith("USB:")) {
			// Only this overload can enumerate USB, because that needs the Context. The
			// one-argument form rejects "USB:" as an invalid argument.
			lstPortInfo.addAll(UsbPrinterPort.enumeratePorts(context));
		} else {
			throw new StarIOPortException("Invalid argument.");
		}
		return lstPortInfo;
	}
	
	/**
	 * <span class="locale-japanese">getPortメソッド。</span>
	 * 
	 * <span class="locale-english">getPort method.<br />
	 * This method must be called prior to method executions and the<br />
	 * communication port instance is created with this method.<br />
	 * After completing the execution process, call "releasePort".</span>
	 * @param portName <span class="locale-japanese">LAN の場合は &lt;TCP:xxx.xxx.xxx.xxx&gt;、 Bluetooth の場合は &lt;BT:XX:XX:XX:XX:XX:XX&gt; を指定します。</span>
	 * 						<span class="p locale-english">Specify the port name if using Lan in the form &lt;TCP:xxx.xxx.xxx.xxx&gt;.<br />
 						If using Bluetooth, specify the port name in the form &lt;BT:XX:XX:XX:<br/>
 						XX:XX:XX&gt;.<br/>
 This can be checked with the function "searchPrinter".
						</span> 
	 * @param portSettings <span class="locale-japanese">カスタム通信設定。</span>
	 *                     <span class="p locale-english">Set custom communication settings.</span> 
	 * @param ptimeoutMillis <span class="locale-japanese">タイムアウト (ミリ秒)。</span>
	 * 						 <span class="p locale-english">Timeout (milliseconds).</span> 
	 * @return <span class="locale-japanese">生成された StarIOPort インスタンス。</span>
	 * 		   <span class="p locale-english">The created StarIOPort instance.</span> 
	 * @throws StarIOPortException <span class="locale-japanese">指定ポートが無効な場合。</span>
	 * 							   <span class="p locale-english">Throws an exception when the specified port is invalid.</span> 
	 */
	public static synchronized StarIOPort getPort(String portName, String portSettings, int ptimeoutMillis) throws StarIOPortException {
		StarIOPort port;

		// A null name is rejected before the shared-port lookup, which would otherwise fail on
		// equals.
		if (portName == null)
			throw new StarIOPortException("Invalid port name.");

		// Null settings are stored as "", so they match a port that was opened with empty
		// settings.
		if (portSettings == null)
			portSettings = "";

		// Ports are shared by exact portName. A second getPort with identical settings returns the
		// same instance and increments openCount, so every getPort must be paired with one
		// releasePort.
		for (int i = 0; i < openPorts.size(); i++) {
			port = openPorts.get(i);
			if (port.getPortName().equals(portName)) {
				// Settings are compared with case-sensitive String.equals. "mini" and "MINI"
				// therefore count as different and throw here, even though both select the same
				// port class.
				if (port.portSettings.equals(portSettings)) {
					synchronized (port) {
						port.openCount += 1;
					}
					return port;
				} else {
					throw new StarIOPortException(
							"This port is already opened and is configured with different settings.");
				}
			}
		}

		if (TCPPort.isTcpPortName(portName)) {
			// Settings containing "MINI", or both "PORTABLE" and "ESCPOS", select WTCPPort. Case
			// is ignored and any substring counts. This test runs before the "WL" test, which
			// selects WTCPPort too, so "mini;wl" also gets WTCPPort.
			if (portSettings.toUpperCase(Locale.US).contains("MINI") || (portSettings.toUpperCase(Locale.US).contains(ModelType.PORTABLE.toString().toUpperCase())
					&& portSettings.toUpperCase(Locale.US).contains(EmulationMode.ESCPOS.toString().toUpperCase())))
				port = new WTCPPort(portName, portSettings, ptimeoutMillis);
			else if (portSettings.toUpperCase(Locale.US).contains("WL"))
				port = new WTCPPort(portName, portSettings, ptimeoutMillis);
			else
				port = new TCPPort(portName, portSettings, ptimeoutMillis);
		} else if (BluetoothPort.isBluetoothPortName(portName)) {
			// Every Bluetooth setting opens a BluetoothPort, the class that InterruptOpen
			// delegates to.
			port = new BluetoothPort(portName, portSettings, ptimeoutMillis);
		} else {
			// Names that neither prefix check accepts fail here. USB is tried only by the overload
			// that takes a Context.
			throw new StarIOPortException("Failed to open port");
		}

		// The constructors connect and may throw, so registration happens only after a successful
		// construction. A failed open leaves openPorts unchanged. The reuse check above reads the
		// name and settings stored here.
		port.openCount = 1;
		openPorts.add(port);
		port.portName = portName;
		port.portSettings = portSettings;
		return port;
	}
	
	/**
	 * <span class="locale-japanese">getPortメソッド。</span>
	 * 
	 * <span class="locale-english">getPort method.<br/>
 This method must be called prior to each method execution. and the<br/>
 communication port instance is created with this method.<br/>
 After completing the execution process, "releasePort" is needed.</span>
	 * @param portName <span class="locale-japanese">LAN の場合は &lt;TCP:xxx.xxx.xxx.xxx&gt;、 Bluetooth の場合は &lt;BT:XX:XX:XX:XX:XX:XX&gt;、 USB の場合は "USB:" を指定します。</span>
	 * 						<span class="p locale-english">Specify the port name if using Lan in the form &lt;TCP:xxx.xxx.xxx.xxx&gt;.<br />
								If using Bluetooth, specify the port name in the form &lt;BT:XX:XX:XX:<br />
								XX:XX:XX&gt;.<br />
								If using USB, specify the port name in the form "USB:".</span> 
	 * @param portSettings <span class="locale-japanese">カスタム通信設定。</span>
	 * 					   <span class="p locale-english">Set custom communication settings.</span> 
	 * @param ptimeoutMillis <span class="locale-japanese">タイムアウト (ミリ秒)。</span>
	 * 						 <span class="p locale-english">Timeout (milliseconds).</span> 
	 * @param context <span class="locale-japanese">アプリケーションのコンテキスト。</span>
	 * 				  <span class="p locale-english">Application Context.</span> 
	 * @return <span class="locale-japanese">生成された StarIOPort インスタンス。</span>
	 * 		   <span class="p locale-english">The created StarIOPort instance.</span> 
	 * @throws StarIOPortException <span class="locale-japanese">指定ポートが無効な場合。</span>
	 * 							   <span class="p locale-english">Throws an exception when the specified port is invalid.</span> 
	 */
	public static synchronized StarIOPort getPort(String portName, String portSettings, int ptimeoutMillis,
			Context context) throws StarIOPortException {
		StarIOPort port;

		if (portName == null)
			throw new StarIOPortException("Invalid port name.");

		if (portSettings == null)
			portSettings = "";

		// This applies the same sharing rule as the overload without a Context: the same name with
		// equal settings reuses the port, and different settings throw.
		for (int i = 0; i < openPorts.size(); i++) {
			port = openPorts.get(i);
			if (port.getPortName().equals(portName)) {
				if (port.portSettings.equals(portSettings)) {
					synchronized (port) {
						port.openCount += 1;
					}
					return port;
				} else {
					throw new StarIOPortException(
							"This port is already opened and is configured with different settings.");
				}
			}
		}

		if (TCPPort.isTcpPortName(portName)){
			// The model test is identical to the other overload. Keep both in step, or the same
			// settings will open different classes depending on which overload is called.
			if (portSettings.toUpperCase(Locale.US).contains("MINI") || (portSettings.toUpperCase(Locale.US).contains(ModelType.PORTABLE.toString().toUpperCase())
					&& portSettings.toUpperCase(Locale.US).contains(EmulationMode.ESCPOS.toString().toUpperCase())))
				port = new WTCPPort(portName, portSettings, ptimeoutMillis);
			else if(portSettings.toUpperCase(Locale.US).contains("WL"))
				port = new WTCPPort(portName, portSettings, ptimeoutMillis);
			else
				port = new TCPPort(portName, portSettings, ptimeoutMillis);
		}
		else if (BluetoothPort.isBluetoothPortName(portName)){
			port = new BluetoothPort(portName, portSettings, ptimeoutMillis);
		}
		else if (UsbPrinterPort.isUsbAddress(portName)){
			// For USB the settings do not affect which class is built, and the Context is passed
			// on to the port.
			port = new UsbPrinterPort(portName, portSettings, ptimeoutMillis, context);
		}
		else {
			throw new StarIOPortException("Failed to open port");
		}

		// As in the other overload, the port is registered only once its constructor has returned
		// without throwing.
		port.openCount = 1;
		openPorts.add(port);
		port.portName = portName;
		port.portSettings = portSettings;
		return port;
	}
	
	/**
	 * <span class="locale-japanese">InterruptOpenメソッド（スレッド中断）。</span>
	 * 
	 * <span class="locale-english">InterruptOpen method.<br />
	 * Interrupts a port opening in progress.</span>
	 * @throws StarIOPortException <span class="locale-japanese">中断に失敗した場合。</span>
	 * 							   <span class="p locale-english">Throws an exception when the interrupt fails.</span> 
	 */
	public static void InterruptOpen() throws StarIOPortException {
		// This method is not synchronized, so it can run while getPort holds the class lock during
		// a slow open. If it were synchronized, it would wait behind the very open it is meant to
		// interrupt.
		BluetoothPort.interruptOpen();
	}
	
	/**
	 * <span class="locale-japanese">releasePortメソッド。</span>
	 * 
	 * <span class="locale-english">releasePort method. Releases the port; it is closed
	 * once every getPort call for it has been released.</span>
	 * @param port <span class="locale-japanese">解放対象のポートインスタンス。</span>
	 * 			<span class="p locale-english">Port instance to release.</span>
	 * @throws StarIOPortException <span class="locale-japanese">解放に失敗した場合。</span>
	 * 							   <span class="p locale-english">Throws an exception when the instance release fails.</span>
	 */
	public static synchronized void releasePort(StarIOPort port)
			throws StarIOPortException {
		// Ports are matched by identity, not name, so a port that is no longer in openPorts is
		// ignored.
		for (int i = 0; i < openPorts.size(); i++) {
			StarIOPort p = openPorts.get(i);
			if (p == port) {
				synchronized (p) {
					p.openCount -= 1;
					// The connection closes only when the last holder releases it. A close error
					// is swallowed, so the port is still removed and a later getPort opens a fresh
					// connection.
					if (p.openCount == 0) {
						try {
							p.closePort();
						} catch (StarIOPortException e) {
						}
						openPorts.remove(p);
					}
				}
			}
		}
	}
	
	/**
	 * <span class="locale-japanese">getPortNameメソッド。</span>
	 * 
	 * <span class="locale-english">getPortName method.</span>
	 * @return <span class="locale-japanese">ポート名。</span>
	 * 		   <span class="p locale-english">Port name.</span>
	 */
	public synchronized String getPortName() {
		return portName;
	}
	
	/**
	 * <span class="locale-japanese">getPortSettingsメソッド。</span>
	 * 
	 * <span class="locale-english">getPortSettings method.</span>
	 * @return <span class="locale-japanese">ポート設定。</span>
	 * 		   <span class="p locale-english">Port settings.</span>
	 */
	public synchronized String getPortSettings() {
		return portSettings;
	}
	
	/**
	 * <span class="locale-japanese">getStarIOVersionメソッド。</span>
	 * 
	 * <span class="locale-english">getStarIOVersion method.</span>
	 * @return <span class="locale-japanese">エンジンのバージョン情報。</span>
	 * 		   <span class="p locale-english">Version information of the engine.</span> 
	 */
	public static synchronized String getStarIOVersion() {
		
		// This is the string that searchPrinter("StarIOVer:") places in its exception message,
		// here "2.2.7".
		return Integer.toString(2) + "." + Integer.toString(2) + "."
				+ Integer.toString(7);
	}
	
	/**
	 * <span class="locale-japanese">beginCheckedBlockメソッド。 beginCheckedBlockメソッドとendCheckedBlockメソッドは、コマンドの動作を確認します。</span>
	 * 
	 * <span class="locale-english">beginCheckedBlock method. The beginCheckedBlock method 
	 * and the endCheckedBlock method check the command operation.</span>
	 * 
	 * @return <span class="locale-japanese">取得されたプリンタ ステータス。</span>
	 * 		   <span class="p locale-english">Acquired printer status.</span> 
	 * @throws StarIOPortException <span class="locale-japanese">開始が失敗した場合。</span>
	 * 							   <span class="p locale-english">Throws the exception if it failed to start.</span> 
	 */
	public abstract StarPrinterStatus beginCheckedBlock() throws StarIOPortException;
	
	/**
	 * <span class="locale-japanese">endCheckedBlockメソッド。 beginCheckedBlockメソッドとendCheckedBlockメソッドは、コマンドの動作を確認します。</span>
	 * 
	 * <span class="locale-english">endCheckedBlock method. The beginCheckedBlock method 
	 * and the endCheckedBlock method check the command operation.</span>
	 * 
	 * @return <span class="locale-japanese">取得されたプリンタ ステータス。</span>
	 * 		   <span class="p locale-english">Acquired printer status.</span> 
	 * @throws StarIOPortException <span class="locale-japanese">終了に失敗した場合。</span>
	 * 							   <span class="p locale-english">Throws the exception if it failed to end the process.</span> 
	 */
	public abstract StarPrinterStatus endCheckedBlock() throws StarIOPortException;
	
	/**
	 * <span class="locale-japanese">setEndCheckedBlockTimeoutMillisメソッド。endCheckedBlock 完了までのタイムアウト値を設定します。</span>
	 * 
	 * <span class="locale-english">setEndCheckedBlockTimeoutMillis method.<br/>
	 * Sets the timeout value for the end of endCheckedBlock.</span>
	 * @param timeoutMillis <span class="locale-japanese">タイムアウト値 (ミリ秒)</span>
	 * 						<span class="p locale-english">Timeout value (milliseconds)</span> 
	 */
	public abstract void setEndCheckedBlockTimeoutMillis(int timeoutMillis);
	
	/**
	 * <span class="locale-japanese">getFirmwareInformationメソッド。</span>
	 * 
	 * <span class="locale-english">getFirmwareInformation method.</span>
	 * <span class="locale-japanese">現在のデバイスのファームウェア情報を取得します。</span>
	 * 
	 * <span class="locale-english">Get firmware information for the current device.</span>
	 * @return <span class="locale-japanese">取得されたファーム情報。</span>
	 * 		   <span class="p locale-english">Acquired firmware information.</span> 
	 * @throws StarIOPortException <span class="locale-japanese">取得に失敗した場合。</span>
	 * 							   <span class="p locale-english">Throws the exception when the information acquisition fails.</span> 
	 */
	public abstract Map<String, String> getFirmwareInformation() throws StarIOPortException;
	
	/**
	 * <span class="locale-japanese">getDipSwitchInformationメソッド。</span>
	 * 
	 * <span class="locale-english">getDipSwitchInformation method.<br/>
	 * Gets Dip Switch information for the current device.</span>
	 * 
	 * @return <span class="locale-japanese">取得されたDIP スイッチ情報。</span>
	 * 		   <span class="p locale-english">Acquired Dip switch information.</span>
	 * @throws StarIOPortException <span class="locale-japanese">取得に失敗した場合。</span>
	 * 							   <span class="p locale-english">Throws the exception when the information acquisition fails.</span> 
	 */
	public abstract Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException;
	
	/**
	 * <span class="locale-japanese">圧縮されたラスタデータを生成します。</span>
	 * 
	 * <span class="locale-english">Generates compressed raster print data.</span>
	 * 
	 * @param width <span class="locale-japanese">ラスター画像の幅。</span>
	 * 				<span class="p locale-english">Raster image width</span>
	 * @param height <span class="locale-japanese">ラスター画像の高さ</span>
	 * 				 <span class="p locale-english">Raster image height</span>
	 * @param imageData <span class="locale-japanese">圧縮されるラスタデータ。</span>
	 * 					<span class="p locale-english">Raster data to be compressed.</span>
	 * @param model <span class="locale-japanese">モデルの設定</span>
	 * 				<span class="p locale-english">Model settings</span>
	 * @return <span class="locale-japanese">圧縮されたラスタデータ。</span>
	 * 		   <span class="p locale-english">Compressed raster data.</span>
	 * @throws StarIOPortException <span class="locale-japanese">引数が無効な場合。</span>
	 * 							   <span class="p locale-english">Throws an exception when an argument is invalid.</span>
	 * @deprecated Use compressRasterData.
	 */
	@Deprecated
	public static byte[] generateBitImageCommand(int width, int height,
			byte[] imageData, String model) throws StarIOPortException {
		return compressRasterData(width, height, imageData, model);
	}
	
	/**
	 * <span class="locale-japanese">圧縮されたラスタデータを生成します。<br/>
     <span class="red">注: 対象は mini モデル、または portable の ESC/POS モデルのみです。それ以外は null を返します。</span></span>
	 * 
	 * <span class="locale-english">compressRasterData method. Generates compressed raster print data.<br/>
 The image is split into blocks of at most 255 lines.<br/>
 Only models with "mini", or with both "portable" and "escpos", in the model settings are supported; for others null is returned.</span>
     * @param width <span class="locale-japanese">ラスター画像の幅。</span>
     * <span class="locale-english">Raster image width</span>
     * @param height <span class="locale-japanese">ラスター画像の高さ</span>
     * <span class="locale-english">Raster image height</span>
     * @param imageData <span class="locale-japanese">圧縮されるラスタデータ。</span>
     * <span class="locale-english">Raster data to be compressed.</span>
     * @param model <span class="locale-japanese">モデルの設定。</span>
     * <span class="locale-english">Model settings</span>
	 * @return <span class="locale-japanese">圧縮されたラスタデータ。</span>
	 * <span class="locale-english">Compressed raster data.</span>
	 * @throws StarIOPortException <span class="locale-japanese">引数が無効な場合。</span>
	 * <span class="locale-english">Throws an exception when an argument is invalid.</span>
	 */
	public static byte[] compressRasterData(int width, int height,
			byte[] imageData, String model) throws StarIOPortException {
		// Unsupported models return null before any argument is checked, so a zero width with an
		// unsupported model yields null rather than an exception. A null model throws
		// NullPointerException.
		if (false == model.toUpperCase(Locale.US).contains("MINI"))
			if (false == (model.toUpperCase(Locale.US).contains(ModelType.PORTABLE.toString().toUpperCase()) 
					&& model.toUpperCase(Locale.US).contains(EmulationMode.ESCPOS.toString().toUpperCase()))) {
				return null;
			}

		if (width <= 0)
			throw new StarIOPortException(
					"The specified width is invalid. - The current width is 0 or less than 0");

		if (height <= 0)
			throw new StarIOPortException(
					"The specified height is invalid. - The current width is 0 or less than 0");

		if (imageData == null)
			throw new StarIOPortException(
					"The specified imageData is invalid. - The current imageData is null.");

		ArrayList<Byte> arry = new ArrayList<Byte>();

		int remainingHeight = height;
		int i;
		int j;
		int k;
		// position in imageData, carried over from one strip to the next
		int dataIndex = 0;

		// Output is cut into strips of at most 255 lines because the strip height is written as
		// one byte. For example, a height of 600 gives strips of 255, 255 and 90, each with its
		// own header and footer.
		while (0 < remainingHeight) {
			int stripHeight = remainingHeight;
			if (stripHeight > 255)
				stripHeight = 255;
			remainingHeight -= stripHeight;
			final byte[] header = { 0x1b, 0x58, 0x33, 0x00, 0x00 };
			header[3] = (byte) width;
			header[4] = (byte) stripHeight;
			for (i = 0; i < header.length; i++) {
				arry.add(header[i]);
			}

			// Each strip consumes width times stripHeight bytes of imageData, so width counts
			// bytes per line. imageData must hold at least width times height bytes, or indexing
			// throws ArrayIndexOutOfBoundsException.
			int remainingDataSize = width * stripHeight;

			// Each run is a control byte plus data. 0xC0|n followed by one byte means n copies,
			// and 0x80|n followed by n bytes is a literal run. For example, 01 02 03 03 encodes as
			// 82 01 02 C2 03, and five FF bytes become C5 FF.
			while (0 < remainingDataSize) {
				// A single leftover byte at the end of a strip cannot start a pair, so it is
				// emitted as a literal run of length one.
				if (remainingDataSize < 2) {
					// last byte of the strip goes out as a one-byte literal run
					arry.add((byte) 0x81);
					arry.add(imageData[dataIndex]);
					++dataIndex;
					--remainingDataSize;
				} else {
					// Two equal bytes start a repeat run, which extends while the byte keeps
					// repeating, up to 0x3a copies. remainingDataSize keeps a run from crossing
					// into the next strip.
					if (imageData[dataIndex] == imageData[dataIndex + 1]) {
						int index = 2;
						final byte selectedByte = imageData[dataIndex];
						dataIndex += 2;
						remainingDataSize -= 2;
						while (0 < remainingDataSize && index < 0x3a
								&& selectedByte == imageData[dataIndex]) {
							++index;
							++dataIndex;
							--remainingDataSize;
						}
						// Compressed byte
						arry.add((byte) (0xc0 | index));
						arry.add(selectedByte);
					} else {
						ArrayList<Byte> elseArry = new ArrayList<Byte>();
						int index = 0;
						elseArry.add(imageData[dataIndex]);

						// A literal run stops at 0x3a bytes, or just before a pair of equal bytes
						// so that the pair can be sent as a repeat run.
						while (0 < remainingDataSize && index < 0x3a) {
							++index;
							++dataIndex;
							--remainingDataSize;

							if (1 < remainingDataSize
									&& imageData[dataIndex] == imageData[dataIndex + 1])
								break;

							if (0 < remainingDataSize && dataIndex < imageData.length && index < 0x3a) {
								elseArry.add(imageData[dataIndex]);
							}
						}
						arry.add((byte) (0x80 | index));
						for (int c = 0; c < elseArry.size(); c++) {
							arry.add(elseArry.get(c));
						}
					}
				}
			}
			// Every strip ends with a footer whose last byte repeats the strip height.
			final byte[] commandFooter = new byte[] { 0x1b, 0x58, 0x32, 0x00 };
			commandFooter[3] = (byte) stripHeight;
			for (j = 0; j < commandFooter.length; j++) {
				arry.add(commandFooter[j]);
			}
		}

		byte[] compiledData = new byte[arry.size()];
		for (k = 0; k < arry.size(); k++) {
			compiledData[k] = arry.get(k);
		}

		return compiledData;
	}
}
