/*
 * Holds the result codes and the integer-coded enums for camera mode, status, battery and
 * settings. Each enum has the same shape: getValue returns the code given to its constant, and
 * fromValue searches values() for that code. When nothing matches, fromValue returns a fixed
 * default, so an unknown code never throws and never returns null. CameraGeneraOnDone is the
 * completion callback for asynchronous camera calls, and CameraAliveManager reads a code of 0 as
 * success.
 */
package com.obrorex.app.omiStudio.dataModel.camera.ms360Camera;

public interface CameraDefines {
    /**
     * The two error codes are negative and the queuing result is positive; none of them is 0, the
     * code CameraAliveManager treats as success.
     */
    public final static  int RESULT_ERROR_MODE_INCORRECT        = -30000000;
    public final static  int RESULT_QUEUING_COMMAND             = 30000000;
    public final static  int RESULT_ERROR_CAMERA_OFFLINE        = -30000001;

    public interface CameraGeneraOnDone {
        /**
         * Receives the result code of the finished call.
         */
        void    onDone(int code);
    }

    /**
     * Codes 0 to 3 follow declaration order.
     */
    public enum ST_CAMERA_MODE {
        ST_CAMERA_MODE_PHOTO            (0),
        ST_CAMERA_MODE_RECORD           (1),
        ST_CAMERA_MODE_PLAYBACK         (2),
        ST_CAMERA_MODE_TIMELAPSE        (3);

        private int     value = 0;

        private ST_CAMERA_MODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * The loop does not break, but the codes are distinct, so at most one constant matches; an
         * unknown code such as 7 or -1 yields ST_CAMERA_MODE_PHOTO.
         */
        public static ST_CAMERA_MODE fromValue(int value) {

            ST_CAMERA_MODE retMode = ST_CAMERA_MODE_PHOTO;

            ST_CAMERA_MODE[] list = ST_CAMERA_MODE.values();

            for ( ST_CAMERA_MODE i : list) {
                if (i.value == value) {
                    retMode = i;
                }
            }

            return retMode;
        }
    }

    /**
     * Codes 0 to 2 follow declaration order.
     */
    public enum ST_CAMERA_STATUS {
        ST_CAMERA_STATUS_STANDBY                (0),
        ST_CAMERA_STATUS_RECORDING   	        (1),
        ST_CAMERA_STATUS_LIFELOG_RECORDING   	(2);

        private int     value = 0;

        private ST_CAMERA_STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Any code outside 0 to 2 yields ST_CAMERA_STATUS_STANDBY.
         */
        public static ST_CAMERA_STATUS fromValue(int value) {

            ST_CAMERA_STATUS retMode = ST_CAMERA_STATUS_STANDBY;

            ST_CAMERA_STATUS[] list = ST_CAMERA_STATUS.values();

            for ( ST_CAMERA_STATUS i : list) {

                if (i.value == value) {
                    retMode = i;
                }
            }

            return retMode;
        }
    }

    /**
     * Codes 0 to 5 follow declaration order.
     */
    public enum ST_CAMERA_BATTERY {
        ST_CAMERA_BATTERY_FULL          (0),
        ST_CAMERA_BATTERY_MED           (1),
        ST_CAMERA_BATTERY_LOW           (2),
        ST_CAMERA_BATTERY_EMPTY         (3),
        ST_CAMERA_BATTERY_EXUAHSTED     (4),
        ST_CAMERA_BATTERY_CHARGE        (5);

        private int     value = 0;

        private ST_CAMERA_BATTERY(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * An unknown code falls back to ST_CAMERA_BATTERY_FULL, so a code of 9 reads as a full
         * battery.
         */
        public static ST_CAMERA_BATTERY fromValue(int value) {

            ST_CAMERA_BATTERY retMode = ST_CAMERA_BATTERY_FULL;

            ST_CAMERA_BATTERY[] list = ST_CAMERA_BATTERY.values();

            for ( ST_CAMERA_BATTERY i : list) {
                if (i.value == value) {
                    retMode = i;
                }
            }

            return retMode;
        }
    }

    /**
     * Codes 0 and 1.
     */
    public enum ST_CAMERA_LIFELOG_MODE {
        ST_CAMERA_LIFELOG_REGULAR           (0),
        ST_CAMERA_LIFELOG_LONG_PERIOD       (1);

        private int     value = 0;

        private ST_CAMERA_LIFELOG_MODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Any code other than 1 yields ST_CAMERA_LIFELOG_REGULAR.
         */
        public static ST_CAMERA_LIFELOG_MODE fromValue(int value) {

            ST_CAMERA_LIFELOG_MODE retMode = ST_CAMERA_LIFELOG_REGULAR;

            ST_CAMERA_LIFELOG_MODE[] list = ST_CAMERA_LIFELOG_MODE.values();

            for ( ST_CAMERA_LIFELOG_MODE i : list) {
                if (i.value == value) {
                    retMode = i;
                }
            }

            return retMode;
        }
    }


    /**
     * The codes are not contiguous: 2, 5, 7 and 10 are unused, so ordinal() and getValue differ.
     * For example ST_EV_00 has ordinal 4 but code 6, so use getValue when sending a value.
     */
    public enum ST_CAMERA_EV {
        ST_EV_P20       (0),
        ST_EV_P15       (1),
        ST_EV_P10       (3),
        ST_EV_P05       (4),
        ST_EV_00        (6),
        ST_EV_N05       (8),
        ST_EV_N10       (9),
        ST_EV_N15       (11),
        ST_EV_N20       (12);

        private int     value = 0;

        private ST_CAMERA_EV(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * The default is ST_EV_00, not the first constant, so an unused code such as 5 maps to the
         * same constant as code 6.
         */
        public static ST_CAMERA_EV fromValue(int value) {

            ST_CAMERA_EV retMode = ST_EV_00;

            ST_CAMERA_EV[] list = ST_CAMERA_EV.values();

            for ( ST_CAMERA_EV i : list) {
                if (i.value == value) {
                    retMode = i;
                }
            }

            return retMode;
        }
    }

    /**
     * Codes 0 to 5 follow declaration order; code 0 is ST_IOS_AUTO.
     */
    public enum ST_CAMERA_ISO {
        ST_IOS_AUTO     (0),
        ST_IOS_100      (1),
        ST_IOS_200      (2),
        ST_IOS_400      (3),
        ST_IOS_800      (4),
        ST_IOS_1600     (5);

        private int     value = 0;

        private ST_CAMERA_ISO(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Any code outside 0 to 5 yields ST_IOS_AUTO.
         */
        public static ST_CAMERA_ISO fromValue(int value) {

            ST_CAMERA_ISO retMode = ST_IOS_AUTO;

            ST_CAMERA_ISO[] list = ST_CAMERA_ISO.values();

            for ( ST_CAMERA_ISO i : list) {
                if (i.value == value) {
                    retMode = i;
                }
            }

            return retMode;
        }
    }

    /**
     * Codes 0 to 5 follow declaration order.
     */
    public enum ST_WB {
        ST_WB_AUTO      (0),
        ST_WB_DATLIGHT  (1),
        ST_WB_CLOUDY    (2),
        ST_WB_FLUORESCE (3),
        ST_WB_TUNGSTEN  (4),
        ST_WB_UNDERWATER(5);

        private int     value = 0;

        private ST_WB(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Any code outside 0 to 5 yields ST_WB_AUTO.
         */
        public static ST_WB fromValue(int value) {

            ST_WB retMode = ST_WB_AUTO;

            ST_WB[] list = ST_WB.values();

            for ( ST_WB i : list) {
                if (i.value == value) {
                    retMode = i;
                }
            }

            return retMode;
        }
    }

    /**
     * Codes 0 to 2 follow declaration order.
     */
    public enum ST_PHOTO_TIMER {
        ST_PT_OFF   (0),
        ST_PT_3SEC  (1),
        ST_PT_5SEC  (2);

        private int     value = 0;

        private ST_PHOTO_TIMER(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Any code outside 0 to 2 yields ST_PT_OFF.
         */
        public static ST_PHOTO_TIMER fromValue(int value) {

            ST_PHOTO_TIMER retMode = ST_PT_OFF;

            ST_PHOTO_TIMER[] list = ST_PHOTO_TIMER.values();

            for ( ST_PHOTO_TIMER i : list) {
                if (i.value == value) {
                    retMode = i;
                }
            }

            return retMode;
        }
    }

    /**
     * Codes 0 to 2 follow declaration order.
     */
    public enum ST_PHOTO_LIFELOG_INTERVAL {
        ST_PLI_30SEC    (0),
        ST_PLI_60SEC    (1),
        ST_PLI_120SEC   (2);

        private int     value = 0;

        private ST_PHOTO_LIFELOG_INTERVAL(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Any code outside 0 to 2 yields ST_PLI_30SEC.
         */
        public static ST_PHOTO_LIFELOG_INTERVAL fromValue(int value) {

            ST_PHOTO_LIFELOG_INTERVAL retMode = ST_PLI_30SEC;

            ST_PHOTO_LIFELOG_INTERVAL[] list = ST_PHOTO_LIFELOG_INTERVAL.values();

            for ( ST_PHOTO_LIFELOG_INTERVAL i : list) {
                if (i.value == value) {
                    retMode = i;
                }
            }

            return retMode;
        }
    }

    /**
     * Codes 0 to 2 follow declaration order.
     */
    public enum ST_VIDEO_LIFELOG_INTERVAL {
        ST_VLI_3MIN     (0),
        ST_VLI_5MIN     (1),
        ST_VLI_10MIN    (2);

        private int     value = 0;

        private ST_VIDEO_LIFELOG_INTERVAL(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Any code outside 0 to 2 yields ST_VLI_3MIN.
         */
        public static ST_VIDEO_LIFELOG_INTERVAL fromValue(int value) {

            ST_VIDEO_LIFELOG_INTERVAL retMode = ST_VLI_3MIN;

            ST_VIDEO_LIFELOG_INTERVAL[] list = ST_VIDEO_LIFELOG_INTERVAL.values();

            for ( ST_VIDEO_LIFELOG_INTERVAL i : list) {
                if (i.value == value) {
                    retMode = i;
                }
            }

            return retMode;
        }
    }

    /**
     * Codes 0 to 2 follow declaration order.
     */
    public enum ST_VIDEO_LIFELOG_DURATION {
        ST_VLD_5SEC     (0),
        ST_VLD_10SEC    (1),
        ST_VLD_15SEC    (2);

        private int     value = 0;

        private ST_VIDEO_LIFELOG_DURATION(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Any code outside 0 to 2 yields ST_VLD_5SEC.
         */
        public static ST_VIDEO_LIFELOG_DURATION fromValue(int value) {

            ST_VIDEO_LIFELOG_DURATION retMode = ST_VLD_5SEC;

            ST_VIDEO_LIFELOG_DURATION[] list = ST_VIDEO_LIFELOG_DURATION.values();

            for ( ST_VIDEO_LIFELOG_DURATION i : list) {
                if (i.value == value) {
                    retMode = i;
                }
            }

            return retMode;
        }
    }

    /**
     * Codes 0 and 1.
     */
    public enum ST_CAMERA_HDR {
        ST_HDR_OFF  (0),
        ST_HDR_ON   (1);

        private int     value = 0;

        private ST_CAMERA_HDR(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Any code other than 1 yields ST_HDR_OFF, so an unknown value never turns HDR on.
         */
        public static ST_CAMERA_HDR fromValue(int value) {

            ST_CAMERA_HDR retMode = ST_HDR_OFF;

            ST_CAMERA_HDR[] list = ST_CAMERA_HDR.values();

            for ( ST_CAMERA_HDR i : list) {
                if (i.value == value) {
                    retMode = i;
                }
            }

            return retMode;
        }
    }

    /**
     * Codes 0 to 4 follow declaration order.
     */
    public enum ST_VIDEO_TIMELAPSE {
        ST_TIMELAPSE_1SEC   (0),
        ST_TIMELAPSE_2SEC   (1),
        ST_TIMELAPSE_5SEC   (2),
        ST_TIMELAPSE_10SEC  (3),
        ST_TIMELAPSE_30SEC  (4);

        private int     value = 0;

        private ST_VIDEO_TIMELAPSE(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Any code outside 0 to 4 yields ST_TIMELAPSE_1SEC.
         */
        public static ST_VIDEO_TIMELAPSE fromValue(int value) {

            ST_VIDEO_TIMELAPSE retMode = ST_TIMELAPSE_1SEC;

            ST_VIDEO_TIMELAPSE[] list = ST_VIDEO_TIMELAPSE.values();

            for ( ST_VIDEO_TIMELAPSE i : list) {
                if (i.value == value) {
                    retMode = i;
                }
            }

            return retMode;
        }
    }

    /**
     * Codes 0 to 2 follow declaration order.
     */
    public enum ST_POWEROFF_SETTING {
        ST_POWER_ON   (0),
        ST_POWER_3MIN (1),
        ST_POWER_5MIN (2);

        private int     value = 0;

        private ST_POWEROFF_SETTING(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Unlike the other enums, the default is not the code-0 constant: an unknown code such as
         * 7 yields ST_POWER_3MIN (code 1), not ST_POWER_ON.
         */
        public static ST_POWEROFF_SETTING fromValue(int value) {

            ST_POWEROFF_SETTING retMode = ST_POWER_3MIN;

            ST_POWEROFF_SETTING[] list = ST_POWEROFF_SETTING.values();

            for ( ST_POWEROFF_SETTING i : list) {
                if (i.value == value) {
                    retMode = i;
                }
            }

            return retMode;
        }
    }

    /**
     * Codes 0 to 2 follow declaration order.
     */
    public enum SD_CARD_STATUS {
        ST_SD_REMOVED   (0),
        ST_SD_OK        (1),
        ST_SD_ERROR     (2);

        private int     value = 0;

        private SD_CARD_STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Any code outside 0 to 2 yields ST_SD_REMOVED, so an unknown status reads as no card.
         */
        public static SD_CARD_STATUS fromValue(int value) {

            SD_CARD_STATUS retMode = ST_SD_REMOVED;

            SD_CARD_STATUS[] list = SD_CARD_STATUS.values();

            for ( SD_CARD_STATUS i : list) {
                if (i.value == value) {
                    retMode = i;
                }
            }

            return retMode;
        }
    }

}
