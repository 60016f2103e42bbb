package com.zennolor.avc.diga.musicstreaming.controlpoint;

/**
 * Class for storing ContentItem data
 */
public class ContentsItemResData {

    /**
     * Unit of audio contents information
     */
    private String mProtocolInfo;
    /**
     * Kept exactly as given, unparsed; may be null.
     */
    private String mDuration;
    /**
     * 0 when the size is missing or not a whole number.
     */
    private long mContentSize;
    private String mMimeType;
    /**
     * Stays null until protocol info containing DLNA.ORG_OP= is analysed. UNKNOWN means the key
     * was present with an unrecognised value.
     */
    private SeekType mSeekType;
    /**
     * 0 by default and when the text is not an int. A null bitrate leaves the earlier value in
     * place.
     */
    private int mBitrate;
    private String mResolution;
    /**
     * Stays null when no image, audio, video or application MIME type is found.
     */
    private ContentsType mContentsType;
    private String mContentUri;

    private static String MIME_TYPE_IMAGE       = "image/";
    private static String MIME_TYPE_AUDIO       = "audio/";
    private static String MIME_TYPE_VIDEO       = "video/";
    private static String MIME_TYPE_APPLICATION = "application/";
    /**
     * The value after this key selects the seek type.
     */
    private static String SEEK_TYPE             = "DLNA.ORG_OP=";
    private static String SEEK_BYTE_BASE        = "01";
    private static String SEEK_TIME_BASE        = "10";
    private static String SEEK_BYTE_TIME_BASE   = "11";

    public enum ContentsType { IMAGE, AUDIO, VIDEO, UNKNOWN }
    public enum SeekType { BYTE_RANGE, TIME_BASE, BYTE_AND_TIME, UNKNOWN }

    //== methods
    /**
     * Get Protocol info
     *
     * @return    Protocol info
     */
    public String getProtocolInfo() {
        return mProtocolInfo;
    }
    /**
     * Set Protocol info
     *
     * @param   protocolInfo
     */
    public void setProtocolInfo(String protocolInfo) {
        // Setting protocol info re-derives the MIME type, contents type and seek type. A null
        // value, or one without a match, leaves the earlier derived values unchanged.
        mProtocolInfo = protocolInfo;
        analysisProtocolInfo();
    }

    /**
     * Get audio time
     *
     * @return     audio time
     */
    public String getDuration() {
        return mDuration;
    }
    /**
     * Set audio time
     *
     * @param   duration     audio time
     */
    public void setDuration(String duration) {
        mDuration = duration;
    }

    /**
     * Get content size
     *
     * @return     content size
     */
    public long getContentSize() {
        return mContentSize;
    }
    /**
     * Set content size
     *
     * @param   contentSize     content size
     */
    public void setContentSize(String contentSize) {
    	if(contentSize != null) {
    		try {
    			// Example: "1048576" gives 1048576, while "12.5" or "" gives 0.
    			mContentSize = Long.valueOf(contentSize);
    		} catch (NumberFormatException e) {
    			mContentSize = 0;
    		}
    	}
        else mContentSize = 0;
    }

    /**
     * Get mime type
     *
     * @return     mime type
     */
    public String getMimeType() {
        return mMimeType;
    }
    /**
     * Set mime type
     *
     * @param   mimeType     mime type
     */
    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    /**
     * Get seek type
     *
     * @return     seek type
     */
    public SeekType getSeekType() {
        return mSeekType;
    }
    /**
     * Set seek type
     *
     * @param   seekType     seek type
     */
    public void setSeekType(SeekType seekType) {
        mSeekType = seekType;
    }

    /**
     * Get Bitrate
     *
     * @return     Bitrate
     */
    public int getBitrate() {
        return mBitrate;
    }
    /**
     * Set Bitrate
     *
     * @param   bitrate     Bitrate
     */
    public void setBitrate(String bitrate) {
    	if(bitrate != null) {
    		try {
    			// Values beyond int range, such as "3000000000", fail to parse and give 0.
    			mBitrate = Integer.valueOf(bitrate).intValue();
    		} catch (NumberFormatException e) {
    			mBitrate = 0;
    		}
    	}
    }

    /**
     * Get Resolution
     *
     * @return     Resolution
     */
    public String getResolution() {
        return mResolution;
    }
    /**
     * Set Resolution
     *
     * @param   resolution     Resolution
     */
    public void setResolution(String resolution) {
        mResolution = resolution;
    }

    /**
     * Get Contents type
     *
     * @return     Contents type(Video/Audio/Image)
     */
    public ContentsType getContentsType() {
        return mContentsType;
    }
    /**
     * Set Contents type
     *
     * @param   contentsType     Contents type
     */
    public void setContentsType(ContentsType contentsType) {
        mContentsType = contentsType;
    }

    /**
     * Get Contents URI
     *
     * @return     Contents URI
     */
    public String getContentUri() {
        return mContentUri;
    }
    /**
     * Set Contents URI
     *
     * @param   contentUri     Contents URI
     */
    public void setContentUri(String contentUri) {
        mContentUri = contentUri;
    }

    /**
     * Analysis of Protocol Information.
     */
    private void analysisProtocolInfo() {
        if(mProtocolInfo == null) {
            return;
        }
        analysisMimeType();
        analysisSeekType();
    }

    /**
     * Analysis of MIME-TYPE.
     */
    private void analysisMimeType() {
        String mimeTypeStr = null;

        // The MIME prefix must follow a ":". The checks run in this order and the first match
        // wins. Example: "http-get:*:audio/mpeg:DLNA.ORG_OP=01" gives AUDIO.
        if(mProtocolInfo.indexOf(":" + MIME_TYPE_IMAGE) >= 0) {
            mimeTypeStr = MIME_TYPE_IMAGE;
            setContentsType(ContentsItemResData.ContentsType.IMAGE);
        } else if(mProtocolInfo.indexOf(":" + MIME_TYPE_AUDIO) >= 0) {
            mimeTypeStr = MIME_TYPE_AUDIO;
            setContentsType(ContentsItemResData.ContentsType.AUDIO);
        } else if(mProtocolInfo.indexOf(":" + MIME_TYPE_VIDEO) >= 0) {
            mimeTypeStr = MIME_TYPE_VIDEO;
            setContentsType(ContentsItemResData.ContentsType.VIDEO);
        } else if(mProtocolInfo.indexOf(":" + MIME_TYPE_APPLICATION) >= 0) {
            mimeTypeStr = MIME_TYPE_APPLICATION;
            // application MIME types are treated as audio
            setContentsType(ContentsItemResData.ContentsType.AUDIO);
        }
		if(mimeTypeStr != null) {
			// Starts at the first occurrence of the prefix. For the example above the result is
			// "audio/mpeg", cut at the next ":".
			int idx = mProtocolInfo.indexOf(mimeTypeStr);
			int endIdx;
			// For application types a ";" ends the MIME type, and ":" is used only when no ";"
			// follows.
			if(mimeTypeStr.equals(MIME_TYPE_APPLICATION)) {
				// In the case of application, MIME type is followed by ";".
				endIdx = mProtocolInfo.indexOf(";", idx);
				if(endIdx < 0) endIdx = mProtocolInfo.indexOf(":", idx);
			}else {
				endIdx = mProtocolInfo.indexOf(":", idx);
			}
			// With no terminator, the rest of the string is taken.
			if(endIdx < 0) endIdx = mProtocolInfo.length();
			setMimeType(mProtocolInfo.substring(idx, endIdx));
		}
    }

    /**
     * Analysis of seek type.
     */
    private void analysisSeekType() {
        int idx = mProtocolInfo.indexOf(SEEK_TYPE);
        if(idx >= 0) {
            // Example: "DLNA.ORG_OP=01;DLNA.ORG_CI=0" yields "01", i.e. BYTE_RANGE. "10" gives
            // TIME_BASE, "11" gives BYTE_AND_TIME, and anything else gives UNKNOWN.
            idx += SEEK_TYPE.length();
            int endIdx = mProtocolInfo.indexOf(";", idx);
            if(endIdx == 0) {
                // Invalid SEEK type.
                setSeekType(ContentsItemResData.SeekType.UNKNOWN);
            } else {
                String typeStr;
                if(endIdx < 0) {
                    // With no ";" after the key, at most two characters are taken. Math.min keeps
                    // a short tail in range: a trailing "DLNA.ORG_OP=1" gives "1" and UNKNOWN.
                    typeStr = mProtocolInfo.substring(idx, Math.min(idx + 2, mProtocolInfo.length()));
                } else {
                    typeStr = mProtocolInfo.substring(idx, endIdx);
                }
                if(typeStr.equals(SEEK_BYTE_BASE)) {
                    setSeekType(ContentsItemResData.SeekType.BYTE_RANGE);
                } else if(typeStr.equals(SEEK_TIME_BASE)){
                    setSeekType(ContentsItemResData.SeekType.TIME_BASE);
                } else if(typeStr.equals(SEEK_BYTE_TIME_BASE)){
                    setSeekType(ContentsItemResData.SeekType.BYTE_AND_TIME);
                } else {
                    setSeekType(ContentsItemResData.SeekType.UNKNOWN);
                }
            }
        }
    }
}
