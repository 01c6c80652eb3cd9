// Stand-in for the ArcSoft face engine (not served): a detected face.
package com.arcsoft.face;

import android.graphics.Rect;

public class FaceInfo {
    public final Rect rect;

    public FaceInfo(Rect rect) {
        this.rect = rect;
    }
}
