/*
 * Pairs a volume level with a mute flag, compared by both fields.
 */
package com.zennolor.avc.diga.musicstreaming.controlpoint;

public class SubscribeVolumeData {

    private int mVolume;
    private boolean mIsMute;

    /**
     * Being private, this constructor leaves the two-argument one as the only way to create an
     * instance.
     */
    private SubscribeVolumeData() {
    }

    public SubscribeVolumeData(int volume, boolean isMute) {
        mVolume = volume;
        mIsMute = isMute;
    }

    public int getVolume() {
        return mVolume;
    }

    public boolean isMute() {
        return mIsMute;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;

        if (o == null) {
            ret = false;
        } else if (!(o instanceof SubscribeVolumeData)) {
            ret = false;
        } else if (mVolume == ((SubscribeVolumeData) o).mVolume && mIsMute == ((SubscribeVolumeData) o).mIsMute) {
            return true;
        }

        return ret;
    }

    @Override
    public int hashCode() {
        // Constant 0 keeps hashCode consistent with equals, at the cost of every instance sharing
        // one hash bucket.
        return 0;
    }

}
