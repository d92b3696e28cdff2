package com.cq.android.sdk.domain;

import android.content.Context;

import java.util.Map;

/**
 * Interface to apply for any class that needs to interact with ConnectQuest
 *
 */
public interface CQListener {
	
	// Used by apps to interact with CQ Devices
	public void handleCQBeaconDiscovery(CQBeacon beacon);
	/**
	 * Separate callbacks let implementations treat CQ devices and other beacons differently; both
	 * receive a CQBeacon.
	 */
	public void handleGenericBeaconDiscovery(CQBeacon beacon);
	public void handleReceiveFoundBeacons(Map<String,CQBeacon> beacons);
	
	// Used by apps to respond to starts/stops
	public void handleStartBeaconDiscovery();
	public void handleStopBeaconDiscovery();
	
	// Used to provide context to ConnectQuest, it is up to interested apps to use this
	public Context getContext();
}
