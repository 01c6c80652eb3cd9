// Stand-in for the ArcSoft face engine (not served): the result codes it answers, as ErrorDefine lists them.
package com.arcsoft.face;

public class ErrorInfo {
    public static final int MOK = 0;
    public static final int MERR_INVALID_PARAM = 2;
    public static final int MERR_BAD_STATE = 5;
    public static final int MERR_ASF_INVALID_APPID = 28673;
    public static final int MERR_ASF_FEATURE_VERSION_MISMATCH = 73733;
    public static final int MERR_ASF_ALREADY_ACTIVATED = 90114;
    public static final int MERR_ASF_NOT_ACTIVATED = 90115;
}
