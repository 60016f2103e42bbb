/*
 * Mutable holder for one metadata string, passed to addContentDMS and getContentMetaDataDMS; null
 * until set.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

public class DmsContentMetaDataRes {

    private String contentMetaData = null;

    public void setContentMetaData(String str) { contentMetaData = str; }
    public String getContentMetaData() { return contentMetaData; }
}
