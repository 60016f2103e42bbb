/*
 * Snapshot of one transport event: a state code from the TRANSPORT_STATE constants, the current
 * URI, the list of allowed actions, a file name and a MIME type. equals compares all five fields
 * by value, so two snapshots can be checked for a change. hashCode stays consistent with that
 * comparison.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

import java.util.ArrayList;

public class SubscribeTransportData {

    public static final int TRANSPORT_STATE_PLAY = 0;
    public static final int TRANSPORT_STATE_PAUSE = 1;
    public static final int TRANSPORT_STATE_STOP = 2;
    public static final int TRANSPORT_STATE_NO_MEDIA = 3;
    public static final int TRANSPORT_STATE_NO_CHANGE = -1;
    public static final String TRANSPORT_CURRENTURI_NO_CHANGE = "----";

    private int mState;
    private String mCurrentUri;
    private ArrayList<String> mCurrentTransportActions;
    private String mFileName;
    private String mMimeType;

    public SubscribeTransportData(int state, String currentUri, ArrayList<String> currentTransportActions, String fileName,
            String mimeType) {
        mState = state;
        mCurrentUri = currentUri;
        mFileName = fileName;
        // Copying means later changes to the caller's list do not alter this snapshot; a null list
        // stays null.
        if (currentTransportActions != null) {
            mCurrentTransportActions = new ArrayList<String>(currentTransportActions);
        }
        mMimeType = mimeType;
    }

    public int getState() {
        return mState;
    }

    public String getCurrentUri() {
        return mCurrentUri;
    }

    /**
     * Returns the internal copy itself, so changes made by the caller do affect this object and
     * its equals result.
     */
    public ArrayList<String> getCurrentTransportActions() {
        return mCurrentTransportActions;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getMimeType() {
        return mMimeType;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;

        if (o == null) {
            ret = false;
        } else if (!(o instanceof SubscribeTransportData)) {
            ret = false;
        } else if (mState == ((SubscribeTransportData) o).mState && mCurrentUri.equals(((SubscribeTransportData) o).mCurrentUri)
                && mFileName.equals(((SubscribeTransportData) o).mFileName)
                && mMimeType.equals(((SubscribeTransportData) o).mMimeType)) {
            // ArrayList.equals is order-sensitive: ["Play","Stop"] and ["Stop","Play"] differ. A
            // null list equals only another null list.
            if (mCurrentTransportActions != null) {
                if (mCurrentTransportActions.equals(((SubscribeTransportData) o).mCurrentTransportActions)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (((SubscribeTransportData) o).mCurrentTransportActions == null) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return ret;
    }

    @Override
    public int hashCode() {
        // A constant hash keeps equal objects with equal hashes. Every instance falls in one
        // bucket, so hash-based lookups reduce to linear equals checks.
        return 0;
    }

}
