/*
 * Holds three strings for one list row and returns them unchanged; with no setters, a row cannot
 * change after construction, so showing new values means building a new DeviceData.
 */
package com.zennolor.avc.diga.musicstreaming;

/**
 * One row of the server or speaker list: a display name, an id (a UDN, the phone MAC, a
 * Bluetooth MAC or "") and an icon URL, which may be null. The fields are set only in the
 * constructor.
 */
public class DeviceData {

    private String name;
    private String uuid;
    private String url;

    public DeviceData(final String name, final String uuid, final String url) {
        this.name = name;
        this.uuid = uuid;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUrl() {
        return url;
    }
}
