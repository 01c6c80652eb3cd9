// Stand-in for the ArcSoft face engine (not served): a face's feature.
package com.arcsoft.face;

public class FaceFeature {
    public byte[] featureData;

    public FaceFeature() {
    }

    public FaceFeature(byte[] featureData) {
        this.featureData = featureData;
    }
}
