/*
 * Shared integer status codes for the program. Zero means success, and every ERR_ constant is
 * negative, grouped into numeric bands for general, camera, settings, I/O, network, 360 video,
 * social-network, cancel and file-save failures. Positive values report outcomes that are not
 * failures: RESULT_ values mostly sit around 10000000 and WARNING_ values are separate positives.
 * Code that returns or compares these ints refers to them by name through this interface.
 */
package com.obrorex;

public interface BasicResultCodes {

	/**
	 * The only zero code, so a sign check such as the exitCode < 0 test in AppSystem treats
	 * PARTIALLY_OK and every RESULT_ and WARNING_ value as not failed.
	 */
	public static final int GENERAL_OK = 0;
	
	public static final int PARTIALLY_OK = 1;

    public final static int ERR_GENERAL = -1;               // general error
    public final static int ERR_INTERNAL = -2;              // internal error under normal design, should not happen
    public final static int ERR_INTERNAL_UNKNOWN = -3;      // not sure whether internal system problem
    public final static int ERR_ILLEGAL_PARAMETERS = -4;
    public final static int ERR_OUT_OF_MEMORY = -5;
    public final static int ERR_NO_DATA = -7;
    public final static int ERR_GENERAL_INCONSIST = -8;
    public final static int ERR_SYS_LIMITATION = -9;        // system capability of supporting requests
    public final static int ERR_ILLEGAL_ID = -10;
    /**
     * Declaration order does not follow numeric order: -40 comes before -20 and -30. A new code
     * must be checked against every existing value to keep codes unique.
     */
    public final static int ERR_FILE_NOT_FOUND = -40;
    public final static int ERR_NOT_SUPPROTED = -20;
    public final static int ERR_SYSTEM_BUSY = -30;

    // error in terms of obrorex-service communication
    public final static int ERR_OBROREX_PROTOCOL_MISMATCHED = -31;

    public final static int ERR_UNRECOVERABLE = -50;
    public final static int ERR_MAY_BE_RECOVERABLE = -51;

    // -100xx, error related to camera operation
    public final static int ERR_INCORRECT_MODE = -10000;
    public final static int ERR_INCORRECT_STATUS= -10001;

    // -10010, errror related to settings
    public final static int ERR_SETTING_IS_REQUIRED = -10010;

    // error related to data IO
    public final static int ERR_IO_GENERAL = -12;

    // -200xx, errors related to the network
    public final static int ERR_NETWORK_GENERAL = -20000000;
    /**
     * Each network code is derived from the base by subtraction, giving -20000001 through
     * -20000004 below ERR_NETWORK_GENERAL.
     */
    public final static int ERR_NETWORK_UNKNOWN = ERR_NETWORK_GENERAL - 1;
    public final static int ERR_NETWORK_UNAVAILABLE = ERR_NETWORK_GENERAL - 2;
    public final static int ERR_NETWORK_UNREACHABLE = ERR_NETWORK_GENERAL - 3;
    public final static int ERR_NETWORK_INVALID_URL = ERR_NETWORK_GENERAL - 4;

    // -300xx, errors related to the 360 video geneartion
    public final static int ERR_CAN_ONLY_EDIT_MY_TRIP = -30000000;
    public final static int ERR_NO_PHOTOS = -30000010;
    public final static int ERR_ONLY_PANORAMIA_PHOTOS = -30000011;
    public final static int ERR_IN_TRIP_ALREADY = -30000100;
    public final static int ERR_NO_LOCATION = -30000101;

    // errors related to Facebook
    public final static int ERR_FB_STORY_NOT_EXIST = -30001000;
    public final static int ERR_FB_COMMENT_NOT_EXIST = -30001001;
    public final static int ERR_FB_NOT_PUBLISHED = -30001002;
    /**
     * This group mixes two bands: the -3000100x values and the -2000101x to -2000104x values. The
     * latter sit close to ERR_CANCELLED_BY_USER at -20001000.
     */
    public final static int ERR_FB_PUBLISH_PERMISSION_RESET = -20001010;
    public final static int ERR_FACEBOOK_ID_NOT_THE_SAME = -20001020;
    public final static int ERR_FACEBOOK_ACCESS_IS_REQUIRED = -20001030;
    public final static int ERR_FACEBOOK_PUBLISH_IS_REQUIRED = -20001031;
    public final static int ERR_FACEBOOK_INFO_NOT_ALL_PREPARED = -20001032;
    public final static int ERR_FACEBOOK_CANNOT_ACCESS_OBJ = -20001040;
    public final static int ERR_FB_ALL_PERMISSION_RESET = -20001011;
    public final static int ERR_FB_PERMISSION_NOT_ALL_GRANTED = -20001012;

    // errors related to cancel
    public final static int ERR_CANCELLED_BY_USER = -20001000;

    // error related to file save
    public final static int ERR_CANNOT_OPEN_WRITABLE_DB = -30002000;
    public final static int ERR_CANNOT_GUESS_MIME_TYPE = -30003000;

    /**
     * RESULT_ values mostly fall near 10000000, but RESULT_IN_CORRECT_STATE_ALREADY is 1000. A
     * range test on the 10000000 band would miss it.
     */
    public final static int RESULT_LOADED = 10000000;
    public final static int RESULT_PARTIALLY_LOADED = 10000002;
    public final static int RESULT_IN_CORRECT_STATE_ALREADY = 1000;
    public final static int RESULT_NO_DATA = 10000003;
    public final static int RESULT_WAIT_USER_INTERACTION = 10000004;
    public final static int RESULT_BY_NORMAL_OP = 10000006;
    public final static int RESULT_QUEUING_FOR_LOAD = 10000001;
    public final static int RESULT_QUEUING_FOR_ACTION = 10000008;
    public final static int RESULT_NO_PHOTOS = 10000200;
    public final static int RESULT_NO_NEED_DOWNLOAD = 10000201;

    // search related
    public static final int RESULT_NONE_AND_SEARCHING = 10000101;
    public static final int RESULT_PARTIALLY_SEARCHED = 10000102;
    public static final int RESULT_COMPLETELY_SEARCHED = 10000100;

    // warning related ones
    public static final int WARNING_NO_DATA = 101;
    public static final int WARNING_STRING_CUT = 100;

    public static final int WARNING_FB_OP_DONE_BUT_FETCH_FAILED = 40020000;

}
