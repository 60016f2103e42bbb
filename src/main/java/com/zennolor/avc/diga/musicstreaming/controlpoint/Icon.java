/*
 * Stores one icon's values without conversion: the caller parses width, height and depth from the
 * text line into ints before calling the setters, and the getters return the stored values.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

/**
 * One entry of a device's icon list, filled from a "mimetype,url,width,height,depth" line by
 * ControlPoint_Wrapper.device_list_callback. Strings stay null and sizes 0 until set.
 */
public class Icon {

    private String mMimeType = null;
    private String mUrl = null;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mDepth = 0;

    public void setMimeType(String str) { mMimeType = str; }
    public void setUrl(String str) { mUrl = str; }
    public void setWidth(int width) { mWidth = width; }
    public void setHeight(int height) { mHeight = height; }
    public void setDepth(int depth) { mDepth = depth; }

    public String getMimeType() { return mMimeType; }
    public String getUrl() { return mUrl; }
    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }
}
