package com.zenrebex.anf01.lib.bluetooth4;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class DeviceNameNotFoundException extends Exception {
	/**
	 * Fixed at 0; keep it unchanged so serialized instances stay compatible.
	 */
	static final long serialVersionUID=0L;
	/**
	 * Constructs a new {@code DeviceNameNotFoundException} with the current stack trace
	 * and the specified detail message.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public DeviceNameNotFoundException(String detailMessage) {
		super(detailMessage);
	}
}
