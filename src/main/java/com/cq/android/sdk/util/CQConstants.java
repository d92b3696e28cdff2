package com.cq.android.sdk.util;

/**
 * CQ SDK constants.
 *
 */
public class CQConstants {

	/** Run through a sequence of BLE discovery and data retrieval. */
	public static final int DISCOVERY_AND_DATA_RETRIEVAL = 1;
	/** Only discover and return devices in range. */
	public static final int DISCOVERY_ONLY = 2;

	/** CQ beacon name identifiers. */
	public static final String CQ_BEACON_IDENTIFIER_V1 = "connect quest";
	/**
	 * Both identifiers are lower case, so a name compared with equals against them must be
	 * lower-cased first.
	 */
	public static final String CQ_BEACON_IDENTIFIER_V2 = "cq";

	/** Kontakt beacon name identifier. */
	public static final String KONTAKT_BEACON_IDENTIFIER_V1 = "kontakt";

	/** BLE Error Messages. */
	public static final String BLUETOOTH_NOT_ENABLED = "Bluetooth not enabled. Please enable Bluetooth.";	
	public static final String BLE_NOT_SUPPORTED = "BLE is not supported on this device.";
	/**
	 * Reported when scanning is requested before the scan service is set up, as distinct from the
	 * device lacking BLE support.
	 */
	public static final String BLE_NOT_INITIALIZED = "BLE Scan Service has not been initialized.";

	/** BLE Scanning Timers. */
	/** Minimum period between scans: 1 minute (in milliseconds). */
	public static final long BLE_SCAN_INTERVAL = 60000;
	/** Stop scanning after 5 seconds. */
	public static final long BLE_SCAN_STOP_AFTER_PERIOD = 5000;

}
