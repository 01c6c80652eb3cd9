// Stand-in for the ArcSoft face engine (not served).
package com.arcsoft.face.enums;

public enum DetectMode { ASF_DETECT_MODE_VIDEO, ASF_DETECT_MODE_IMAGE }
