// Stand-in for the ArcSoft face engine (not served): a face's angles in degrees and whether its eyes are open.
package com.arcsoft.face;

public class FacePose {
    public final float yaw;
    public final float pitch;
    public final boolean eyesOpen;

    public FacePose(float yaw, float pitch, boolean eyesOpen) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.eyesOpen = eyesOpen;
    }
}
