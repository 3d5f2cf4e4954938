/*
 * Translates the numeric codes listed here, in the range 1200 to 1213, into a second set of codes
 * through one switch. Any value it does not map is returned unchanged.
 */
package com.zalvono.dsvideo.model;

public class ErrorCodeConvertor {
    public final static int kVTETransEnable = 1200;
    public final static int kVTETransFaultOfflineConvesingConfirm = 1201;
    public final static int kVTETransFaultOfflineConvesingBlock = 1202;
    public final static int kVTESpaceNotEnough = 1203;
    public final static int kVTEAudioNotSupport = 1204;
    public final static int kVTEVideoNotSupport = 1205;
    public final static int kVTETransNeedChangeMemLayout = 1206;
    public final static int kVTETransHardwareNotSupport = 1207;
    public final static int kVTETransOutOfResolutionCapability = 1208;
    public final static int kVTETransOutOfFramerateCapability = 1209;
    public final static int kVTETransOutOfProfileCapability = 1210;
    public final static int kVTEFormatNotSupport = 1211;
    public final static int kVTEOpenFault = 1212;
    public final static int kVTECloseFault = 1213;

    /**
     * The result starts as the input and is replaced only on a matching case. For example, 1205
     * and 1211 both give 421. 1203, 1212 and 1213 have constants but no case, so 1203 comes back
     * as 1203, and so does any value outside the range.
     */
    public static int getErrorCode(int errorCode) {
        int code = errorCode;
        switch (errorCode) {
            case kVTETransEnable:
                code = 420;
                break;
            case kVTETransFaultOfflineConvesingConfirm:
                code = 449;
                break;
            case kVTETransFaultOfflineConvesingBlock:
                code = 450;
                break;
            case kVTEAudioNotSupport:
                code = 439;
                break;
            case kVTETransNeedChangeMemLayout:
                code = 444;
                break;
            case kVTETransHardwareNotSupport:
                code = 445;
                break;
            case kVTETransOutOfResolutionCapability:
                code = 446;
                break;
            case kVTETransOutOfFramerateCapability:
                code = 447;
                break;
            case kVTETransOutOfProfileCapability:
                code = 448;
                break;
            case kVTEVideoNotSupport:
            case kVTEFormatNotSupport:
                code = 421;
                break;
        }
        return code;
    }
}
