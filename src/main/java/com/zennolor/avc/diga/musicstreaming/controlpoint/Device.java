/*
 * Collects one device's data as it is filled in: setters store the UDN and friendly name, addIcon
 * stores each icon, and readers walk the icons by index from 0 to getIconListSize() - 1.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

/**
 * One UPnP device as reported by ControlPoint_Wrapper.device_list_callback: its UDN, friendly
 * name and icons. getIcon throws when n is out of range.
 */
public class Device {

    private String mUDN = null;
    private String mFriendlyName = null;
    /**
     * Created with the Device, so addIcon never meets a null list.
     */
    private IconList mIconList = new IconList();

    public void setUDN(String str) { mUDN = str; }
    public void setFriendlyName(String str) { mFriendlyName = str; }

    public String getUDN() { return mUDN; }
    public String getFriendlyName() { return mFriendlyName; }

    public void addIcon(Icon icon) {
        mIconList.add(icon);
    }

    public int getIconListSize() {
        return mIconList.size();
    }

    public Icon getIcon(int n) {
        return mIconList.getIcon(n);
    }
}
