// Stand-in for the ArcSoft face engine (not served): the similarity of two features, 0 to 1.
package com.arcsoft.face;

public class FaceSimilar {
    public float score;
}
