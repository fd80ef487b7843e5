/*
 * Collects the integer command ids and status codes exchanged with the camera, as interface
 * constants plus three enums that pair each name with its code. STCameraNotifyManager implements
 * the interface and compares incoming cmdId and status fields against these values.
 */
package com.obrorex.app.omiStudio.dataModel.camera.ms360Camera;

/**
 * Fields are implicitly public static final, so CAMERA_IP is read from the system properties once,
 * when the interface is initialized.
 */
public interface STCameraValues {
    // A setting: the system property "camera.ip" points the app at another camera address.
    String CAMERA_IP = System.getProperty("camera.ip", "192.168.1.254");

    //common
    int ST_CMD_MODE_CHANGE = 3001;
    int ST_CMD_SET_WIFI_SSID = 3003;
    int ST_CMD_GET_SSID_PASS = 3029;
    int ST_CMD_SET_WIFI_PASSWORD = 3004;
    int ST_CMD_SET_DATE = 3005;
    int ST_CMD_SET_TIME = 3006;
    int ST_CMD_POWEROFF = 3007;
    int ST_CMD_BATTERY_STATUS = 3019;
    int ST_CMD_RESTART_WIFI = 3018;
    int ST_CMD_FW_VERSION = 3012;

    int ST_CMD_START_FW_UPDATE = 3013;
    /**
     * Messages with this cmdId carry an ST_NOTIFY_MSG code in their Status field.
     */
    int ST_CMD_NOTIFY = 3020;
    int ST_CMD_CAMERA_MODE = 6001;
    int ST_CMD_CAMERA_STATUS = 6002;
    int ST_CMD_QUERY_CUR_STATUS = 3014;
    //LifeLog
    int ST_CMD_LIFELOG_STATUS = 6012;

    int ST_CMD_LIFELOG_MODE = 6019;


    //playback
    int ST_CMD_FILE_LIST = 3015;
    int ST_CMD_SD_CARD_STATUS = 3024;
    int ST_CMD_FORMAT_SD = 3010;
    int ST_CMD_FREE_SPACE = 3017;
    int ST_CMD_SCREENNAIL = 4002;
    int ST_CMD_THUMBNAIL = 4001;
    int ST_CMD_REMOVEFILE = 4003;

    //setting
    int ST_CMD_RESET_CAMERA_SETTINGS = 6010;
    int ST_CMD_SET_FACTORY_DEFAULT = 6020;
    int ST_CMD_GET_CAMERA_ID = 6017;
    //photo mode
    int ST_CMD_PHOTO_LIFELOG_INTERVAL = 6003;
    int ST_CMD_PHOTO_TIMER = 6014;

    //camera Status
    int ST_CMD_ALL_CAMERA_SETTINGS = 6008;
    int ST_CMD_ALL_CAMERA_STATUS = 6007;

    int ST_CMD_GET_VIDEO_CIRCLE = 6022;
    int ST_CMD_VIDEO_LIFELOG_INTERVAL = 6004;
    int ST_CMD_VIDEO_LIFELOG_DURATION = 6005;

    int ST_CMD_GET_ALL_BASIC_SETTINGS = 6011;
    int ST_CMD_SOUND_INDICATOR = 6009;
    int ST_CMD_CAMERA_HDR = 2004;
    int ST_CMD_CAMERA_EV = 2005;
    int ST_CMD_CAMERA_AWB = 6013;

    int ST_CMD_TIMELAPSE_TIME = 6006;
    int ST_CMD_MAX_REC_TIME = 2009;
    int ST_CMD_FREE_PIC_NUM = 1003;

    int ST_CMD_QUATERNIONS_DATA_SWITCH = 6016;
    int ST_CMD_RECORD = 6015;
    //Live View
    int ST_CMD_LIVE_VIEW_START_STOP = 2015;
    //Record
    int ST_CMD_RECORDING_SEC = 8002;
    /**
     * ST_CMD_GET_ISO and ST_CMD_SET_ISO share 6025, so a comparison against either name matches
     * the same ids.
     */
    int ST_CMD_GET_ISO = 6025;
    int ST_CMD_SET_ISO = 6025;
    int ST_CMD_GET_CARD_RATE = 6030;

    /**
     * Each enum stores its wire code in value; read it with getValue, because declaration order
     * does not give the code.
     */
    enum ST_MODE
    {
        ST_MODE_PHOTO(0),
        ST_MODE_MOVIE(1),
        ST_MODE_PLAYBACK(2);
        private int value;
        private ST_MODE(int v) {this.value = v;}
        public int getValue() {return this.value;}
    }

    enum ST_LIVE_VIEW_START_STOP
    {
        ST_LIVE_VIEW_STOP(0),
        ST_LIVE_VIEW_START(1);
        private int value;
        private ST_LIVE_VIEW_START_STOP(int v) {this.value = v;}
        public int getValue() {return this.value;}
    }

    /**
     * Declared out of numeric order and including a negative code, so ordinal() differs from
     * getValue(): ST_NOTIFY_POWER_OFF has ordinal 1 but value 6. STCameraNotifyManager acts only
     * on START_REC, STOP_REC and MODE_CHANGED.
     */
    enum ST_NOTIFY_MSG
    {
        ST_NOTIFY_BATTERY_LOW(-10),
        ST_NOTIFY_POWER_OFF(6),
        ST_NOTIFY_START_REC(1),
        ST_NOTIFY_STOP_REC(2),
        /**
         * STCameraNotifyManager reports recording time from ST_CMD_RECORDING_SEC messages, not
         * from this status.
         */
        ST_NOTIFY_REC_TIME(20),
        ST_NOTIFY_MODE_CHANGED(21),
        ST_NOTIFY_LIFELOG_ACTION(24),
        ST_NOTIFY_LIFELOG_REC_START(23),
        ST_NOTIFY_LIFELOG_REC_STOP(22),
        ST_NOTIFY_LIFELOG_DONE(25);
        private int value;
        private ST_NOTIFY_MSG(int v) {this.value = v;}
        public int getValue() {return this.value;}
    }
}
