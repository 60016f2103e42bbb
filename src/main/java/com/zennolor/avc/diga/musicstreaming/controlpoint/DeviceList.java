/*
 * Vector of Device objects filled by the device callback; getDevice(n) is get(n) and throws for
 * out-of-range n.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

import java.util.Vector;

public class DeviceList extends Vector<Device> {
	
	public static final String ELEM_NAME = "DeviceList";

	public DeviceList() {
	}

	public Device getDevice(int n) {
		Device device = this.get(n);
		return device;
	}	
}
