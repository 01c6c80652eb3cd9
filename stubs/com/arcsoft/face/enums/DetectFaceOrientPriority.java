// Stand-in for the ArcSoft face engine (not served).
package com.arcsoft.face.enums;

public enum DetectFaceOrientPriority { ASF_OP_0_ONLY, ASF_OP_ALL_OUT }
