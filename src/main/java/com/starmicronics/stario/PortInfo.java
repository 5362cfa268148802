/*
 * Immutable value object for one search result: the constructor fixes all four strings and the
 * getters only return them.
 */
package com.starmicronics.stario;

/**
 * One printer found by StarIOPort.searchPrinter.
 */
public class PortInfo {
	private final String portName;
	private final String macAddress;
	private final String modelName;
	private final String usbSerialNumber;

	public PortInfo(String portName, String macAddress, String modelName, String usbSerialNumber) {
		this.portName = portName;
		this.macAddress = macAddress;
		this.modelName = modelName;
		this.usbSerialNumber = usbSerialNumber;
	}

	/**
	 * Carries the transport prefix, as the tests' "TCP:" or "BT:" names show, so it can be handed
	 * straight to getPort.
	 */
	public String getPortName() {
		return portName;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getModelName() {
		return modelName;
	}

	public String getUSBSerialNumber() {
		return usbSerialNumber;
	}
}
