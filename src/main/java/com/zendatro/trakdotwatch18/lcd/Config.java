/*
 * Package-wide constants for the LCD layout code: display size, codes for glyph sizes and item
 * kinds, picture indexes, pixel offsets for each screen element, the pixel-packing factors, and
 * the public block, screen and date-time style identifiers. Most code groups are chains in which
 * each value is the previous one plus one, so adding or reordering a name renumbers everything
 * after it. Several offsets are computed from SPACE_WIDTH_ELEMENT or Canvas.DEFAULT_LINE_HEIGHT,
 * so changing those moves every derived position.
 */
package com.zendatro.trakdotwatch18.lcd;

public class Config {

        //lcd size
        protected static final int LCD_WIDTH = 96;
        /**
         * With LCD_WIDTH this is a 96-by-128 pixel area, which at BYTE_WIDTH pixels per byte packs
         * into 12 bytes per row and 1536 bytes in all.
         */
        protected static final int LCD_HEIGHT = 128;
        protected static final int LEN_TEXT_FULLSCREEN = 52;
        protected static final int LEN_TEXT_ONELINE = 11;
        protected static final int LEN_LINES = 5;

        //字符大小
        protected static final int SIZE_BIG = 0;
        /**
         * Size codes form one chain with the codes declared after SPACE_WIDTH_ELEMENT: SIZE_BIG 0,
         * SIZE_SMALL 1, then SIZE_VERYBIG 2 through SIZE_BIGH 6.
         */
        protected static final int SIZE_SMALL = SIZE_BIG + 1;

        //字符样式 包括图标、数字、英文字母、中文字符
        protected static final int ITEM_PIC = 0;
        /**
         * Item kinds are 0 through 6 in declared order, ending with ITEM_PIC_WEEK at 6.
         */
        protected static final int ITEM_DIGIT = ITEM_PIC + 1;
        protected static final int ITEM_ALPHABET = ITEM_DIGIT + 1;
        protected static final int ITEM_CHINESE = ITEM_ALPHABET + 1;
        protected static final int ITEM_PIC_DIGIT = ITEM_CHINESE + 1;
        protected static final int ITEM_PIC_MONTH = ITEM_PIC_DIGIT + 1;
        protected static final int ITEM_PIC_WEEK = ITEM_PIC_MONTH + 1;

        /**
         * Base spacing of 8 pixels; several date, log, call and calendar offsets below are
         * multiples or fractions of it.
         */
        protected static final int SPACE_WIDTH_ELEMENT = 8;
        /**
         * Picks up the size chain from SIZE_SMALL, so inserting a new size above shifts all five
         * of these.
         */
        protected static final int SIZE_VERYBIG = SIZE_SMALL + 1;
        protected static final int SIZE_VERYSMALL = SIZE_VERYBIG + 1;
        protected static final int SIZE_SMALL30 = SIZE_VERYSMALL + 1;
        protected static final int SIZE_SMALL45 = SIZE_SMALL30 + 1;
        protected static final int SIZE_BIGH = SIZE_SMALL45 + 1;

        //图片的索引
        protected static final int PIC_INDEX_DIVIDER_X = 0;
        /**
         * Picture indexes run 0 and 1 as written, then chain from PIC_INDEX_CALL at 2 up to
         * PIC_INDEX_CALENDAR at 16, one number per picture.
         */
        protected static final int PIC_INDEX_DIVIDER_Y = 1;
        protected static final int PIC_INDEX_CALL = 2;
        protected static final int PIC_INDEX_INCALL = PIC_INDEX_CALL + 1;
        protected static final int PIC_INDEX_SMS = PIC_INDEX_INCALL + 1;
        protected static final int PIC_INDEX_INSMS = PIC_INDEX_SMS + 1;
        protected static final int PIC_INDEX_SUNNY = PIC_INDEX_INSMS + 1;
        protected static final int PIC_INDEX_CLOUDY = PIC_INDEX_SUNNY + 1;
        protected static final int PIC_INDEX_MOSTCLOUDY = PIC_INDEX_CLOUDY + 1;
        protected static final int PIC_INDEX_RAINY = PIC_INDEX_MOSTCLOUDY + 1;
        protected static final int PIC_INDEX_SNOWY = PIC_INDEX_RAINY + 1;
        protected static final int PIC_INDEX_CAMERA = PIC_INDEX_SNOWY + 1;
        protected static final int PIC_INDEX_PREVIOUS = PIC_INDEX_CAMERA + 1;
        protected static final int PIC_INDEX_NEXT = PIC_INDEX_PREVIOUS + 1;
        protected static final int PIC_INDEX_PLAY = PIC_INDEX_NEXT + 1;
        protected static final int PIC_INDEX_STOP = PIC_INDEX_PLAY + 1;
        protected static final int PIC_INDEX_CALENDAR = PIC_INDEX_STOP + 1;

        //Screen_VI
        protected static final int OFFSET_HOUR_FULLSCREEN_X = 0;
        /**
         * The hour and two minute rows step down by 12 pixels: 16, 28, 40.
         */
        protected static final int OFFSET_HOUR_FULLSCREEN_Y = 16;
        protected static final int OFFSET_MINUTE_H_FULLSCREEN_X = 0;
        protected static final int OFFSET_MINUTE_H_FULLSCREEN_Y = 28;
        protected static final int OFFSET_MINUTE_L_FULLSCREEN_X = 0;
        protected static final int OFFSET_MINUTE_L_FULLSCREEN_Y = 40;
        /**
         * Derived from the spacing: the day sits at (8, 16) and the date at (24, 24).
         */
        protected static final int OFFSET_DATE_DAY_SMALL_FULLSCREEN_X = Config.SPACE_WIDTH_ELEMENT;
        protected static final int OFFSET_DATE_DAY_SMALL_FULLSCREEN_Y = (SPACE_WIDTH_ELEMENT * 2);
        protected static final int OFFSET_DATE_SMALL_FULLSCREEN_X =  SPACE_WIDTH_ELEMENT * 3;
        protected static final int OFFSET_DATE_SMALL_FULLSCREEN_Y = (SPACE_WIDTH_ELEMENT * 3);

        //DateTime.BLOCK
        protected static final int OFFSET_DATE_SMALL_INBLOCK_X = 8;
        protected static final int OFFSET_DATE_SMALL_INBLOCK_Y = 8;
        protected static final int OFFSET_HOUR_SMALL_INBLOCK_X = 0;
        protected static final int OFFSET_HOUR_SMALL_INBLOCK_Y = 0;
        protected static final int OFFSET_MIN_SMALL_INBLOCK_X = 0;
        protected static final int OFFSET_MIN_SMALL_INBLOCK_Y = 0;

        //DateTime.MIXED
        protected static final int OFFSET_TIME_BIG_FULLSCREEN_X = 0;
        protected static final int OFFSET_TIME_BIG_FULLSCREEN_Y = 8;
        protected static final int OFFSET_TIME_BIG_INBLOCK_X = 8;
        protected static final int OFFSET_TIME_BIG_INBLOCK_Y = 8;

        //Weather
        protected static final int OFFSET_WEATHER_BIG_CHAR_X = 0;
        protected static final int OFFSET_WEATHER_BIG_CHAR_Y = 8;
        protected static final int OFFSET_WEATHER_BIG_PIC_X = 4;
        protected static final int OFFSET_WEATHER_BIG_PIC_Y = 6;
        protected static final int OFFSET_WEATHER_SMALL_HIGH_X2 = 10;
        protected static final int OFFSET_WEATHER_SMALL_HIGH_Y2 = 0;
        protected static final int OFFSET_WEATHER_SMALL_LOW_X2 = 10;
        protected static final int OFFSET_WEATHER_SMALL_LOW_Y2 = 0;
        protected static final int OFFSET_WEATHER_BIG_PIC_X2= 8;
        protected static final int OFFSET_WEATHER_BIG_PIC_Y2 = 6;
        protected static final int OFFSET_WEATHER_SMALL_HIGH_X = 6;
        protected static final int OFFSET_WEATHER_SMALL_HIGH_Y = 2;
        protected static final int OFFSET_WEATHER_SMALL_LOW_X = 6;
        protected static final int OFFSET_WEATHER_SMALL_LOW_Y = 8;

        //SMS
        protected static final int OFFSET_SMS_SMALL_NAME_X = 0;
        protected static final int OFFSET_SMS_SMALL_NAME_Y = 30;
        protected static final int OFFSET_SMS_SMALL_NUM_X = 0;
        protected static final int OFFSET_SMS_SMALL_NUM_Y = 33;
        protected static final int OFFSET_SMS_SMALL_TAG_X = 0;
        protected static final int OFFSET_SMS_SMALL_TAG_Y = 27;
        protected static final int OFFSET_SMS_SMALL_TEXT_X = 0;
        protected static final int OFFSET_SMS_SMALL_TEXT_Y = 25;
        protected static final int OFFSET_SMS_BIG_PIC_X = 32;
        protected static final int OFFSET_SMS_BIG_PIC_FULLSCREEN_Y = 24;
        protected static final int OFFSET_SMS_BIG_PIC_INBLOCK_X = 56;
        protected static final int OFFSET_SMS_BIG_PIC_INBLOCK_Y = 8;

        //SMS-LOGS
        protected static final int OFFSET_SMSLOG_WHEN_SMALL_X = 8;
        protected static final int OFFSET_SMSLOG_WHEN_SMALL_Y = 0;
        /**
         * Computes to 8 - 8 = 0 and follows any change to the SMS-log 'when' offset or to the
         * spacing.
         */
        protected static final int OFFSET_SMSLOG_WHO_SMALL_X =  OFFSET_SMSLOG_WHEN_SMALL_X - (Config.SPACE_WIDTH_ELEMENT);
        protected static final int OFFSET_SMSLOG_WHO_SMALL_Y = 0;
        protected static final int OFFSET_SMSLOG_WHAT_SMALL_X = 0;
        protected static final int OFFSET_SMSLOG_WHAT_SMALL_Y = 0;

        //Call-LOGS
        protected static final int OFFSET_CALLLOG_WHEN_SMALL_X = 0;
        /**
         * (24 - 2 * 8) / 2 = 4, which centres a 16-pixel span within the default 24-pixel text
         * line; a different Canvas.DEFAULT_LINE_HEIGHT shifts it.
         */
        protected static final int OFFSET_CALLLOG_WHEN_SMALL_Y = (Canvas.DEFAULT_LINE_HEIGHT - (Config.SPACE_WIDTH_ELEMENT*2)) / 2;
        /**
         * 8 / 4 = 2.
         */
        protected static final int OFFSET_CALLLOG_WHO_SMALL_X =  Config.SPACE_WIDTH_ELEMENT / 4;
        protected static final int OFFSET_CALLLOG_WHO_SMALL_Y = (Canvas.DEFAULT_LINE_HEIGHT - (Config.SPACE_WIDTH_ELEMENT*2)) / 2;

        //Call
        protected static final int OFFSET_CALL_BIG_PIC_X = 32;
        protected static final int OFFSET_CALL_BIG_PIC_FULLSCREEN_Y = 24;
        /**
         * Both are 8, taken from the spacing.
         */
        protected static final int OFFSET_CALL_BIG_PIC_INBLOCK_X = SPACE_WIDTH_ELEMENT;
        protected static final int OFFSET_CALL_BIG_PIC_INBLOCK_Y = SPACE_WIDTH_ELEMENT;
        protected static final int OFFSET_CALL_SMALL_NAME_X = 0;
        protected static final int OFFSET_CALL_SMALL_NAME_Y = 27;
        protected static final int OFFSET_CALL_SMALL_NUM_X = 0;
        protected static final int OFFSET_CALL_SMALL_NUM_Y = 30;

        //Music
        protected static final int OFFSET_MUSIC_SMALL_PIC_PRE_X = 0;
        protected static final int OFFSET_MUSIC_SMALL_PIC_PRE_Y = 4;
        protected static final int OFFSET_MUSIC_TRACK_X = 6;
        /**
         * The sum 16 + 24 = 40 of two date offsets, so moving either date offset moves the track
         * line too.
         */
        protected static final int OFFSET_MUSIC_TRACK_Y = OFFSET_DATE_DAY_SMALL_FULLSCREEN_Y + OFFSET_DATE_SMALL_FULLSCREEN_Y;
        protected static final int OFFSET_MUSIC_SMALL_PIC_PLAY_STOP_X = 0;
        protected static final int OFFSET_MUSIC_SMALL_PIC_PLAY_STOP_Y = 36;
        protected static final int OFFSET_MUSIC_SMALL_PIC_NEXT_X = 0;
        protected static final int OFFSET_MUSIC_SMALL_PIC_NEXT_Y = 68;

        //Calendar
        protected static final int OFFSET_CALENDAR_BIG_PIC_X = 32;
        protected static final int OFFSET_CALENDAR_BIG_PIC_Y = 24;
        protected static final int OFFSET_CALENDAR_SMALL_TITLE_X = 0;
        protected static final int OFFSET_CALENDAR_SMALL_TITLE_Y = 28;
        protected static final int OFFSET_CALENDAR_SMALL_TIME_X = 0;
        /**
         * 8 * 4 = 32.
         */
        protected static final int OFFSET_CALENDAR_SMALL_TIME_Y = (SPACE_WIDTH_ELEMENT * 4);

        /**
         * Packing factors used by Canvas.pixels2ram and ram2pixels: 8 pixels of a row share one
         * byte, so widths must be multiples of 8, and a height factor of 1 leaves row counts as
         * they are. LCD.generateLCDStream multiplies packed sizes by these to report pixel sizes.
         */
        protected static final int BYTE_WIDTH = 8 ;
        protected static final int BYTE_HEIGHT = 1 ;


        /**
         * Public string keys for the date-time styles, readable outside the package, unlike the
         * protected layout constants.
         */
        public static final String DATETIME_BLOCK = "block" ;
        public static final String DATETIME_ANALOG = "analog";
        public static final String DATETIME_DIGITAL = "digital";



        /**
         * Block codes 0 through 14, BLOCK_BLANK to BLOCK_CLEAR in declared order, each one the
         * previous plus one.
         */
        public static final int BLOCK_BLANK = 0 ;
        public static final int BLOCK_DATETIME = BLOCK_BLANK + 1 ;
        public static final int BLOCK_WEATHER = BLOCK_DATETIME + 1 ;
        public static final int BLOCK_CALL = BLOCK_WEATHER + 1 ;
        public static final int BLOCK_SMS = BLOCK_CALL + 1 ;
        public static final int BLOCK_WEATHERLOG = BLOCK_SMS + 1 ;
        public static final int BLOCK_INCALL = BLOCK_WEATHERLOG + 1 ;
        public static final int BLOCK_CALLLOG = BLOCK_INCALL + 1 ;
        public static final int BLOCK_INSMS = BLOCK_CALLLOG + 1 ;
        public static final int BLOCK_SMSLOG = BLOCK_INSMS + 1;
        public static final int BLOCK_CAMERA = BLOCK_SMSLOG + 1 ;
        public static final int BLOCK_MUSIC = BLOCK_CAMERA + 1 ;
        public static final int BLOCK_CALENDAR = BLOCK_MUSIC + 1;
        public static final int BLOCK_BATTERY = BLOCK_CALENDAR + 1 ;
        public static final int BLOCK_CLEAR = BLOCK_BATTERY + 1;

        /**
         * Screen codes 0 through 6, SCREEN_I to SCREEN_WEATHER.
         */
        public static final int SCREEN_I = 0 ;
        public static final int SCREEN_II = SCREEN_I + 1 ;
        public static final int SCREEN_III = SCREEN_II + 1 ;
        public static final int SCREEN_IV = SCREEN_III + 1 ;
        public static final int SCREEN_V = SCREEN_IV + 1;
        public static final int SCREEN_VI = SCREEN_V + 1 ;
        public static final int SCREEN_WEATHER = SCREEN_VI + 1 ;


}
