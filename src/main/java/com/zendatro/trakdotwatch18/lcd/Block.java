/*
 * Lays out one rectangular region of a 96-by-128 pixel area and fills it with positioned pictures
 * for clock faces, weather, call and SMS status, call and SMS logs, music controls, camera and
 * calendar views. The constructor turns a layout style and slot index into a rectangle.
 * populateBlock takes a block type and a value, builds a list of Items (digit, icon or
 * rendered-string pictures from Pics2) and swaps that list in. getCanvas then draws those items
 * onto a fresh pixel canvas of the block's size. The static language and the instance timeformat
 * are read while populating, so setSYSLanguage and setTimeFormat must run before populateBlock,
 * and populateBlock before getCanvas.
 */
package com.zendatro.trakdotwatch18.lcd;

import com.zendatro.trakdotwatch18.core.MainService;
import com.zendatro.trakdotwatch18.core.Weather;
import com.zendatro.trakdotwatch18.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An instance keeps its rectangle for life, but populateBlock can be called again at any time;
 * each call replaces the whole item list, so a redraw reflects only the latest type and value.
 */
public class Block {
	/**
	 * Log tag used when an item fails to draw in getCanvas.
	 */
	private static final String TAG = "Block";

	/**
	 * style is one of the Config.SCREEN_* layouts and index is the slot within it. Both are fixed
	 * at construction, and populateBlock reads them again to choose between the 48-wide,
	 * SCREEN_III and full-width arrangements of the same content.
	 */
	private int style, index;
	/**
	 * Rectangle in screen pixels, set only by the constructor; a style or index the constructor
	 * does not match leaves all four at 0.
	 */
	private int x, y, width, height;
	/**
	 * Items drawn by getCanvas in list order, so later items paint over earlier ones where they
	 * overlap; replaced wholesale by populateBlock.
	 */
	private List<Item> items;
	/**
	 * 0 selects the 12-hour "hh" patterns with an AM/PM marker; any other value selects 24-hour
	 * "HH" and drops the marker.
	 */
	private int timeformat = 0;
	/**
	 * Shared by every Block because it is static; the Russian branches compare it with
	 * equalsIgnoreCase, so it must be non-null before populateBlock reaches one of those checks.
	 */
	static String language = null;
	/**
	 * Seven entries indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) reads index 0 and
	 * Saturday (7) reads index 6.
	 */
	String[] day_of_week = {"\u0412\u0421.", " \u041f\u041d.", "\u0412\u0422.", "\u0421\u0420.", "\u0427\u0422.",
			" \u041f\u0422.", "\u0421\u0411."};
	/**
	 * Twelve entries indexed directly by Calendar.MONTH, which runs from 0 for January to 11 for
	 * December.
	 */
	String[] mon = {"\u042f\u041d\u0412", "\u0424\u0415\u0412", "\u041c\u0410\u0420", "\u0410\u041f\u0420",
			"\u041c\u0430\u0439", "\u0418\u042e\u041d", "\u0418\u042e\u041b", "\u0410\u0412\u0413",
			"\u0421\u0415\u041d", " \u041e\u041a\u0422", "\u041d\u041e\u042f", "\u0414\u0415\u041a"};

	/**
	 * The items argument is stored as given and becomes what getCanvas draws until the first
	 * populateBlock call replaces it.
	 */
	public Block (int style, int index, List<Item> items) {

		this.items = items;
		this.style = style;
		this.index = index;

		// Every rectangle stays inside 96 by 128. For example, SCREEN_IV index 3 gives x=48, y=64,
		// 48 by 64, the bottom-right quadrant.
		switch (this.style) {
		// SCREEN_I and SCREEN_II each use one block covering the whole 96-by-128 area, whatever
		// the index.
		case Config.SCREEN_I:
			x = 0;
			y = 0;
			width = 96;
			height = 128;
			break;

		case Config.SCREEN_II:
			x = 0;
			y = 0;
			width = 96;
			height = 128;
			break;

		// Three full-width strips 42 pixels high, starting at y = 0, 42 and 85.
		case Config.SCREEN_III:
			switch (index) {
			case 0:
				x = 0;
				y = 0;
				width = 96;
				height = 42;
				break;

			case 1:
				x = 0;
				y = 42;
				width = 96;
				height = 42;
				break;

			case 2:
				x = 0;
				y = 85;
				width = 96;
				height = 42;
				break;
			}

			break;

		// Four 48-by-64 quadrants in reading order: top-left, top-right, bottom-left,
		// bottom-right.
		case Config.SCREEN_IV:
			switch (index) {
			case 0:
				x = 0;
				y = 0;
				width = 48;
				height = 64;
				break;

			case 1:
				x = 48;
				y = 0;
				width = 48;
				height = 64;
				break;

			case 2:
				x = 0;
				y = 64;
				width = 48;
				height = 64;
				break;

			case 3:
				x = 48;
				y = 64;
				width = 48;
				height = 64;
				break;
			}
			break;

		// Two quadrants on top (indexes 0 and 1) above one full-width 96-by-64 bottom half (index
		// 2).
		case Config.SCREEN_V:
			switch (index) {
			case 0:
				x = 0;
				y = 0;
				width = 48;
				height = 64;
				break;

			case 1:
				x = 48;
				y = 0;
				width = 48;
				height = 64;
				break;

			case 2:
				x = 0;
				y = 64;
				width = 96;
				height = 64;
				break;
			}
			break;

		// The upside-down form of SCREEN_V: a full-width top half (index 0) above two quadrants
		// (indexes 1 and 2).
		case Config.SCREEN_VI:
			switch (index) {
			case 0:
				x = 0;
				y = 0;
				width = 96;
				height = 64;
				break;

			case 1:
				x = 0;
				y = 64;
				width = 48;
				height = 64;
				break;

			case 2:
				x = 48;
				y = 64;
				width = 48;
				height = 64;
				break;
			}
			break;

		// Two full-width halves, top and bottom, each 96 by 64.
		case Config.SCREEN_WEATHER:
			switch (index) {
			case 0:
				x = 0;
				y = 0;
				width = 96;
				height = 64;
				break;

			case 1:
				x = 0;
				y = 64;
				width = 96;
				height = 64;
				break;
			}
			break;
		}
	}

	public int getStyle() {
		return this.style;
	}

	public int getIndex() {
		return this.index;
	}

	/**
	 * Only called at the end of populateBlock, so the field changes in a single assignment after
	 * the new list is fully built.
	 */
	private void giveItems(List<Item> items) {
		this.items = items;
	}

	public void setTimeFormat(int timeformat) {
		this.timeformat = timeformat;
	}

	public Canvas getCanvas() {

		// The backing array holds one byte per pixel, width times height; a 48-by-64 quadrant gets
		// 3072 bytes. A block with an unmatched style gets a 0-by-0 canvas.
		Canvas block = new Canvas(Canvas.TYPE_PIXELS, x, y, width, height, new byte[width * height]);
		// Clears the new canvas before compositing, so nothing from the byte array's initial
		// contents shows through.
		block.clean();

		if (items != null) {
			int i;
			// Draws in list order, so an item added later by populateBlock lands on top of any
			// earlier item it overlaps.
			for(i = 0; i < items.size(); i++) {
				// A failed draw is only logged, and the loop goes on to the next item, so one bad
				// item leaves a gap instead of aborting the block.
				if(!block.drawCanvas(items.get(i).getCanvas())) {
					Utils.Log(TAG, "fail to drawCanvas: item - " + items.get(i).getDescription());
				}
			}
			// Both branches return the same canvas; with a null list the caller gets a cleared,
			// empty block.
			return block;
		}
		else {
			return block;
		}
	}

	/**
	 * Holds the canvas that the SMS-log branch of populateBlock creates for the message text.
	 * setCanvas can also replace it, and getSmsTextCanvas returns whichever was stored last.
	 */
	private Canvas canvas;
	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Returns null until an SMS-log populate with text, or a setCanvas call, has stored a canvas.
	 */
	public Canvas getSmsTextCanvas() {
		return this.canvas;
	}

	/**
	 * Static, so one call changes the language for every Block, including those already built, at
	 * their next populateBlock.
	 */
	public static void setSYSLanguage(String lan) {
		language = lan;
	}

	/**
	 * type picks one of the Config.BLOCK_* views, and value carries its data: a DATETIME_*
	 * selector, a Weather, a WeatherInfo, a Miss_Log, a Call_Log, an Sms_Log, or a
	 * newline-separated String, depending on the branch. Positions are offsets from the block's
	 * top-left corner, built by stacking each picture below the previous one using its measured
	 * height plus fixed gaps.
	 */
	protected void populateBlock(int type, Object value) {

		// This local list hides the field of the same name, so every add below goes to the new
		// list. If any branch throws, giveItems is never reached and the block keeps its previous
		// items.
		List<Item> items = new ArrayList<Item>();
		Item hour = null;

		switch (type) {
		case Config.BLOCK_BLANK:
			// The list was just created, so a blank block simply ends up with no items.
			if (items != null) items.clear();
			break;

		case Config.BLOCK_DATETIME:
			// The analog face has two stages: first an hour picture at (0,16) stored in hour, then
			// minute pictures whose y is 16 + 12 + hour.getHeight(), a 12-pixel gap below the
			// hour. With a 24-pixel hour picture, the first minute line starts at 52.
			if (value.equals(Config.DATETIME_ANALOG)) {
				Calendar c = Calendar.getInstance();
				int h = c.get(Calendar.HOUR_OF_DAY);
				int m = c.get(Calendar.MINUTE);

				// Russian spoken-time phrasing uses dedicated picture indices
				if (language.equalsIgnoreCase("ru")) {
					// In Russian, h keeps its 24-hour value on this path, which is why later
					// Russian tests compare against hours such as 13, 14 or 22. Quarter-hour
					// minutes get their own hour picture here.
					if (m == 15 || m == 30 || m == 45) {
						if (m == 45) {
							// At :45 the hour slot takes fixed small picture 450, whatever the
							// hour.
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 450);
							hour = new Item(0, 16, pic);
							items.add(hour);
						}
						else if (m == 30) {
							// At :30 the hour slot uses SIZE_SMALL30 with the 12-hour value; for
							// 14:30, index 2.
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL30, h % 12);
							hour = new Item(0, 16, pic);
							items.add(hour);
						}
						else if (m == 15) {
							// At :15, hours 1, 3, 5 and 7 show their big digit and every other
							// hour uses small picture 150; for example, 13:15 takes 150 because 13
							// is not in that set.
							if (h == 1 || h == 3 || h == 5 || h == 7) {
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_BIG, h);
								hour = new Item(0, 16, pic);
								items.add(hour);
							}
							else {
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 150);
								hour = new Item(0, 16, pic);
								items.add(hour);
							}
						}
					}
					else {
						// Afternoon hours show h - 12, so 16:05 gives 4. 19:50 is left out and
						// falls to the final else, which shows index 19.
						if ((h > 12) && !((h == 19) && (m == 50))) { 
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_BIG, h - 12);
							hour = new Item(0, 16, pic);
							items.add(hour);
						}
						else if ((h == 1) && (m == 0)) {
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 107);
							hour = new Item(0, 16, pic);
							items.add(hour);
						}
						else {
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_BIG, h);
							hour = new Item(0, 16, pic);
							items.add(hour);
						}
					}
				}
				else {
					// Outside Russian the hour is folded to 0..11, so 12 and 0 both give 0 and 23
					// gives 11. This changes h, which later picks pictures on this path.
					h = h >= 12 ? h - 12 : h;
					Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_BIG, h);
					hour = new Item(0, 16, pic);
					items.add(hour);
				}

				// Second stage, on the hour.
				if (m == 0) {
					if (language.equalsIgnoreCase("ru")) {
						// Every hour from 0 to 23 lands in exactly one of the groups below, so
						// each Russian on-the-hour face adds something besides the first-stage
						// picture.
						if ((h == 0) || (h == 11) || (h == 12)) {
							// Hours 0, 11 and 12 add their picture at y=16, the same place as the
							// first-stage hour picture, not below it.
							if (h == 0) {
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 100);
								Item h_0 = new Item(0, 16, pic);
								items.add(h_0);
							}
							else if (h == 11) {
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_BIG, h);
								hour = new Item(0, 16, pic);
								items.add(hour);
							}
							else if (h == 12) {
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 106);
								Item h_12 = new Item(0, 16, pic);
								items.add(h_12);
							}
						}
						else if (h == 1) {
							// This sits below the hour picture; for 1:00 that is picture 107 from
							// the first stage.
							int pos = 16 + 12 + hour.getHeight();
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 101);
							Item minute = new Item(0, pos, pic);
							items.add(minute);
						}
						else if ((h == 2) || (h == 3) || (h == 4) || (h == 14) || (h == 16)) {
							int pos = 16 + 12 + hour.getHeight();
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 102);
							Item minute_0 = new Item(0, pos, pic);
							items.add(minute_0);
						}
						else if ((h == 5) || (h == 6) || (h == 7)) {
							int pos = 16 + 12 + hour.getHeight();
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 103);
							Item minute = new Item(0, pos, pic);
							items.add(minute);
						}
						else if ((h == 8) || (h == 13) || (h == 18) || (h == 22)) {
							int pos = 16 + 12 + hour.getHeight();
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 104);
							Item minute = new Item(0, pos, pic);
							items.add(minute);
						}
						else if ((h == 9) || (h == 10) || (h == 23) || (h == 19)) {
							int pos = 16 + 12 + hour.getHeight();
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 105);
							Item minute = new Item(0, pos, pic);
							items.add(minute);
						}
						else if (h == 15) {
							// 15:00 and 17:00 add a second big picture of h - 12 at y=16, the same
							// index the first stage already drew there.
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_BIG, h - 12);
							Item hour1 = new Item(0, 16, pic);
							items.add(hour1);
						}
						else if (h == 17) {
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_BIG, h - 12);
							Item hour1 = new Item(0, 16, pic);
							items.add(hour1);
						}
						else if ((h == 20) || (h == 21)) {
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_BIG, h - 12);
							hour = new Item(0, 16, pic);
							items.add(hour);
							int pos1 = 16 + 12 + hour.getHeight();
							Pic pic1 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_BIG, 0);
							Item minute = new Item(0, pos1, pic1);
							items.add(minute);
							// The second zero starts below both the hour and the first zero, with
							// only the single 12-pixel gap after the hour.
							int pos2 = 16 + 12 + hour.getHeight() + minute.getHeight();
							Pic pic2 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_BIG, 0);
							Item minute1 = new Item(0, pos2, pic2);
							items.add(minute1);
						}
					}
					else {
					// In other languages, on the hour adds one big picture of m, which is 0 here,
					// below the hour.
					int pos = 16 + 12 + hour.getHeight();
					Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_BIG, m);
					Item minute = new Item(0, pos, pic);
					items.add(minute);
					}

				} 
				else if (m > 0 && m < 13) {
					if (language.equalsIgnoreCase("ru")) {
						// Russian minutes 1 to 9 show big picture 1213, then small m below it with
						// an extra 12-pixel gap. 14:05 draws big 2, big 1213, then small 5.
						if ((m > 0) && (m <= 9)) {
							int pos = 16 + 12 + hour.getHeight();
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_BIG, 1213);
							Item minute_0 = new Item(0, pos, pic);
							items.add(minute_0);
							int pos1 = 16 + 12 + 12 + hour.getHeight() + minute_0.getHeight();
							Pic pic1 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, m);
							Item minute = new Item(0, pos1, pic1);
							items.add(minute);
						}
						else if ((m == 10) && (h == 22)) {
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 104);
							hour = new Item(0, 16, pic);
							items.add(hour);
							int pos = 16 + 12 + hour.getHeight();
							Pic pic1 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, m);
							Item minute = new Item(0, pos, pic1);
							items.add(minute);
						}
						else {
							// Russian minutes 10 to 12, apart from 22:10, show a single small
							// picture of m.
							int pos = 16 + 12 + hour.getHeight();
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, m);
							Item minute = new Item(0, pos, pic);
							items.add(minute);
						}
					}
					else {
					// Other languages show one small picture of m for minutes 1 to 12.
					int pos = 16 + 12 + hour.getHeight();
					Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, m);
					Item minute = new Item(0, pos, pic);
					items.add(minute);
					}

				} 
				else if (m <= 20 && m >= 13) {
					if (language.equalsIgnoreCase("ru")) {
						// Russian quarter past uses up to three stacked pictures after the
						// first-stage hour picture.
						if (m == 15) {
							Item minute_15B = null;
							// Uses 108 after hours 1, 3, 5 and 7 and 151 after all others, the
							// same hour set the first stage tested.
							if ((h == 1) || (h == 3) || (h == 5) || (h == 7)) {
								int pos = 16 + 12 + hour.getHeight();
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 108);
								minute_15B = new Item(0, pos, pic);
								items.add(minute_15B);
							}
							else {
								int pos = 16 + 12 + hour.getHeight();
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 151);
								minute_15B = new Item(0, pos, pic);
								items.add(minute_15B);
							}
							// The two switches never both add a picture. switch(h) handles 13, 15,
							// 17 and 19, whose h % 12 values (1, 3, 5, 7) have no case below.
							// Hours 1, 3, 5 and 7 match neither, so 3:15 ends with two pictures.
							switch (h) {
							case 13: {
								int pos = 16 + 12 + 12 + hour.getHeight() + minute_15B.getHeight();
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 215);
								Item minute_h = new Item(0, pos, pic);
								items.add(minute_h);
							}
							break;

							case 15: {
								int pos = 16 + 12 + 12 + hour.getHeight() + minute_15B.getHeight();
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 415);
								Item minute_h = new Item(0, pos, pic);
								items.add(minute_h);
							}
							break;

							case 17: {
								int pos = 16 + 12 + 12 + hour.getHeight() + minute_15B.getHeight();
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 615);
								Item minute_h = new Item(0, pos, pic);
								items.add(minute_h);
							}
							break;

							case 19: {
								int pos = 16 + 12 + 12 + hour.getHeight() + minute_15B.getHeight();
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 815);
								Item minute_h = new Item(0, pos, pic);
								items.add(minute_h);
							}
							break;
							}
							// Picks the third picture from the 12-hour value, so 9:15 and 21:15
							// both get 1015, while 0:15 and 12:15 both get 115.
							switch (h % 12) {
							case 0: {
								int pos = 16 + 12 + 12 + hour.getHeight() + minute_15B.getHeight();
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 115);
								Item minute = new Item(0, pos, pic);
								items.add(minute);
							}
							break;

							case 2: {
								int pos = 16 + 12 + 12 + hour.getHeight() + minute_15B.getHeight();
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 315);
								Item minute_h = new Item(0, pos, pic);
								items.add(minute_h);
							}
							break;

							case 4: {
								int pos = 16 + 12 + 12 + hour.getHeight() + minute_15B.getHeight();
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 515);
								Item minute_h = new Item(0, pos, pic);
								items.add(minute_h);
							}
							break;

							case 6: {
								int pos = 16 + 12 + 12 + hour.getHeight() + minute_15B.getHeight();
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 715);
								Item minute_h = new Item(0, pos, pic);
								items.add(minute_h);
							}
							break;

							case 8: {
								int pos = 16 + 12 + 12 + hour.getHeight() + minute_15B.getHeight();
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 915);
								Item minute_h = new Item(0, pos, pic);
								items.add(minute_h);
							}
							break;

							case 9: {
								int pos = 16 + 12 + 12 + hour.getHeight() + minute_15B.getHeight();
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 1015);
								Item minute_h = new Item(0, pos, pic);
								items.add(minute_h);
							}
							break;

							case 10: {
								int pos = 16 + 12 + 12 + hour.getHeight() + minute_15B.getHeight();
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 1115);
								Item minute_h = new Item(0, pos, pic);
								items.add(minute_h);
							}
							break;

							case 11: {
								int pos = 16 + 12 + 12 + hour.getHeight() + minute_15B.getHeight();
								Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 1215);
								Item minute_h = new Item(0, pos, pic);
								items.add(minute_h);
							}
							break;
							}
						}
						else {
						// Other Russian minutes 13 to 20 show small m and then small 0 below it,
						// with an extra 12-pixel gap.
						int pos = 16 + 12 + hour.getHeight();
						Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, m);
						Item minute = new Item(0, pos, pic);
						items.add(minute);
						int pos1 = 16 + 12 + 12 + hour.getHeight() + minute.getHeight();
						Pic pic1 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 0);
						Item teen = new Item(0, pos1, pic1);
						items.add(teen);
						}

					}
					else {
					// In other languages, 15, 16 and 20 show one small picture; 13, 14, 17, 18 and
					// 19 add a small 0 below it.
					if (m == 15 || m == 16 || m == 20) {
						int pos = 16 + 12 + hour.getHeight();
						Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, m);
						Item minute = new Item(0, pos, pic);
						items.add(minute);
					}
					else {
						int pos = 16 + 12 + hour.getHeight();
						Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, m);
						Item minute = new Item(0, pos, pic);
						items.add(minute);
						int pos1 = 16 + 12 + 12 + hour.getHeight() + minute.getHeight();
						Pic pic1 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 0);
						Item teen = new Item(0, pos1, pic1);
						items.add(teen);
					}
					}

				} 
				else if (language.equalsIgnoreCase("ru")) {
					// At half past the Russian face shows only the SIZE_SMALL30 picture from the
					// first stage, so nothing more is added.
					if (m == 30) {

					}
					else if ((m == 50) && ((h == 14) || (h == 10))) {
						Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 450);
						Item hour1 = new Item(0, 16, pic);
						items.add(hour1);
						int pos = hour1.getHeight() + 12 + 16;
						Pic pic1 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 453);
						Item minute_45B = new Item(0, pos, pic1);
						items.add(minute_45B);
						int pos1 = hour1.getHeight() + 12 + 12 + 16 + minute_45B.getHeight();
						// The next hour on the 12-hour dial: 14 gives 3 and 10 gives 11.
						Pic pic2 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, (h % 12) + 1);
						Item minute_45 = new Item(0, pos1, pic2);
						items.add(minute_45);
					}
					else if (m == 45) {
						Item minute_45B = null;
						// Hours 0, 2, 4, 6 and 18 to 23 take 451; every other hour takes 452.
						if (!((h == 0) || (h == 2) || (h == 4) || (h == 6) || (h == 19) || (h == 20) || (h == 21) || (h == 22) || (h == 23) || (h == 18))) {
							int pos = 16 + 12 + hour.getHeight();
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 452);
							minute_45B = new Item(0, pos, pic);
							items.add(minute_45B);
						}
						else {
							int pos = 16 + 12 + hour.getHeight();
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 451);
							minute_45B = new Item(0, pos, pic);
							items.add(minute_45B);
						}

						// The last picture names the coming hour, with fixed pictures for midnight
						// (big 45), noon (101) and 1 or 13 (109).
						if (h == 0) {
							int pos = 16 + 12 + 12 + hour.getHeight() + minute_45B.getHeight();
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_BIG, 45);
							Item minute_45 = new Item(0, pos, pic);
							items.add(minute_45);
						}
						else if (h == 12) {
							int pos = 16 + 12 + 12 + hour.getHeight() + minute_45B.getHeight();
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 101);
							Item minute_45 = new Item(0, pos, pic);
							items.add(minute_45);
						}
						else if ((h == 1) || (h == 13)) {
							int pos = 16 + 12 + 12 + hour.getHeight() + minute_45B.getHeight();
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 109);
							Item minute_45 = new Item(0, pos, pic);
							items.add(minute_45);
						}
						else {
						// Otherwise (h % 12) + 1, so 9:45 gives 10 and 23:45 gives 12.
						int pos = 16 + 12 + 12 + hour.getHeight() + minute_45B.getHeight();
						Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, (h % 12) + 1);
						Item minute_45 = new Item(0, pos, pic);
						items.add(minute_45);
						}
					}
					else if ((m == 40) && (h == 11)) {
						Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 450);
						Item hour1 = new Item(0, 16, pic);
						items.add(hour1);
						int pos = hour1.getHeight() + 12 + 16;
						Pic pic1 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 454);
						Item minute_45B = new Item(0, pos, pic1);
						items.add(minute_45B);
						int pos1 = hour1.getHeight() + 12 + 12 + 16 + minute_45B.getHeight();
						Pic pic2 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, (h % 12) + 1);
						Item minute_45 = new Item(0, pos1, pic2);
						items.add(minute_45);
					}
					else if ((m == 55) && (h == 12)) {
						Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 450);
						Item hour1 = new Item(0, 16, pic);
						items.add(hour1);
						int pos = hour1.getHeight() + 12 + 16;
						Pic pic1 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 455);
						Item minute_45B = new Item(0, pos, pic1);
						items.add(minute_45B);
						int pos1 = hour1.getHeight() + 12 + 12 + 16 + minute_45B.getHeight();
						Pic pic2 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_BIG, (h % 12) + 1);
						Item minute_45 = new Item(0, pos1, pic2);
						items.add(minute_45);
					}
					else if ((m == 55) && (h == 17)) {
						Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 450);
						Item hour1 = new Item(0, 16, pic);
						items.add(hour1);
						int pos = hour1.getHeight() + 12 + 16;
						Pic pic1 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 455);
						Item minute_45B = new Item(0, pos, pic1);
						items.add(minute_45B);
						int pos1 = hour1.getHeight() + 12 + 12 + 16 + minute_45B.getHeight();
						Pic pic2 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, (h % 12) + 1);
						Item minute_45 = new Item(0, pos1, pic2);
						items.add(minute_45);
					}
					else if ((h == 19) && (m == 50)) {
						Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 450);
						hour = new Item(0, 4, pic);
						items.add(hour);
						int pos = hour.getHeight() + 12;
						Pic pic1 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 453);
						Item minute_45B = new Item(0, pos, pic1);
						items.add(minute_45B);
						int pos1 = hour.getHeight() + 12 + 12 + minute_45B.getHeight();
						Pic pic2 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_BIG, (h % 12) + 1);
						Item minute_45 = new Item(0, pos1, pic2);
						items.add(minute_45);
						// The fourth line, small 50, starts 10 pixels below the big hour picture.
						int pos2 = hour.getHeight() + 12 + 12 + 10 + minute_45B.getHeight() + minute_45.getHeight();
						Pic pic3 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, 50);
						Item minute_45c = new Item(0, pos2, pic3);
						items.add(minute_45c);
					}
					else {
					// Other Russian minutes split into tens and ones: 14:37 gives 30, then 7 below
					// it; a multiple of ten such as 40 gives only the tens picture.
					int pos = 16 + 12 + hour.getHeight();
					Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, (m / 10) * 10);
					Item minute_h = new Item(0, pos, pic);
					items.add(minute_h);
					if (m % 10 != 0) {
						int pos1 = 16 + 12 + 12 + hour.getHeight() + minute_h.getHeight();
						Pic pic1 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, m % 10);
						Item minute_l = new Item(0, pos1, pic1);
						items.add(minute_l);
					}
					}
				} 
				else {
					// Other languages use the same split for minutes 21 to 59: 47 draws 40 then 7,
					// and 30 draws only 30.
					int pos = 16 + 12 + hour.getHeight();
					Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, (m / 10) * 10);
					Item minute_h = new Item(0, pos, pic);
					items.add(minute_h);
					if (m % 10 != 0) {
						int pos1 = 16 + 12 + 12 + hour.getHeight() + minute_h.getHeight();
						Pic pic1 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_SMALL, m % 10);
						Item minute_l = new Item(0, pos1, pic1);
						items.add(minute_l);
					}
				}
			}
			else if (value.equals(Config.DATETIME_DIGITAL)) {
				// The digital face uses SIZE_VERYBIG 24-hour digits, hours side by side at y=8
				// with minutes beneath, and a narrow date column to their right.
				Calendar c = Calendar.getInstance();
				// This does not change the DAY_OF_WEEK value read later, which is always 1 for
				// Sunday through 7 for Saturday.
				c.setFirstDayOfWeek(Calendar.MONDAY);
				int t_value = c.get(Calendar.HOUR_OF_DAY);
				// Tens then ones: at 09:05 the hour row draws 0 and 9, and the minute row draws 0
				// and 5.
				Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_VERYBIG, t_value / 10);
				Item t_h_value = new Item(0, 8, pic);
				int pos = 0 + t_h_value.getWidth();
				Pic pic1 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_VERYBIG, t_value % 10);
				Item t_l_value = new Item(pos, 8, pic1);
				items.add(t_h_value);
				items.add(t_l_value);
				int m_value = c.get(Calendar.MINUTE);
				// Minutes start 8 pixels below the hour digits. Each minute digit takes its y from
				// the hour digit above it.
				int pos1 = 8 + 8 + t_h_value.getHeight();
				Pic pic2 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_VERYBIG, m_value / 10);
				Item m_h_value = new Item(0, pos1, pic2);
				int pos2 = 0 + m_h_value.getWidth();
				int pos3 = 8 + 8 + t_l_value.getHeight();
				Pic pic3 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_VERYBIG, m_value % 10);
				Item m_l_value = new Item(pos2, pos3, pic3);
				items.add(m_h_value);
				items.add(m_l_value);
				// On the 23rd the column shows 3 at y=8 and 2 directly below it: ones digit on
				// top, tens digit under it.
				int d_value = c.get(Calendar.DAY_OF_MONTH);
				int pos4 = 0 + t_h_value.getWidth() + t_l_value.getWidth();
				Pic pic4 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_VERYSMALL, d_value % 10);
				Item d_l_value = new Item(pos4, 8, pic4);
				int pos5 = 0 + t_h_value.getWidth() + t_l_value.getWidth();
				int pos6 = 8 + d_l_value.getHeight();
				Pic pic5 = Pics2.generateFixedPic(Config.ITEM_PIC_DIGIT, Config.SIZE_VERYSMALL, d_value / 10);
				Item d_h_value = new Item(pos5, pos6, pic5);
				items.add(d_l_value);
				items.add(d_h_value);
				// MONTH runs from 0 for January, so ITEM_PIC_MONTH gets 0 to 11.
				int mon_value = c.get(Calendar.MONTH);
				int pos7 = 0 + t_h_value.getWidth() + t_l_value.getWidth();
				int pos8 = 8 + d_l_value.getHeight() + d_h_value.getHeight() + 4;
				Pic pic6 = Pics2.generateFixedPic(Config.ITEM_PIC_MONTH, Config.SIZE_SMALL, mon_value);
				Item month_value = new Item(pos7, pos8, pic6);
				items.add(month_value);
				// The weekday picture follows the month with a 4-pixel gap and takes DAY_OF_WEEK
				// from 1 to 7.
				int w_value = c.get(Calendar.DAY_OF_WEEK);
				int pos9 = 0 + t_h_value.getWidth() + t_l_value.getWidth();
				int pos10 = 8 + d_l_value.getHeight() + d_h_value.getHeight() + 4 + month_value.getHeight() + 4;
				Pic pic7 = Pics2.generateFixedPic(Config.ITEM_PIC_WEEK, Config.SIZE_SMALL, w_value);
				Item week_value = new Item(pos9, pos10, pic7);
				items.add(week_value);
			}
			else if (value.equals(Config.DATETIME_BLOCK)) {
				// This test matches exactly the slots the constructor makes 48 pixels wide: every
				// SCREEN_IV slot, SCREEN_V slots 0 and 1, and SCREEN_VI slots 1 and 2.
				if ((style == Config.SCREEN_IV) || ((style == Config.SCREEN_V) && ((index == 0) || (index == 1))) || ((style == Config.SCREEN_VI) && ((index == 1) || (index == 2)))) {
					String format = null;
					if (timeformat == 0) {
						format = "hh:mm";
					}
					else {
						format = "HH:mm";
					}
					SimpleDateFormat time_format = new SimpleDateFormat(format , Locale.US);
					String t_value = time_format.format(new Date());
					// The pattern always has one colon, so h_m[0] is the hour text and h_m[1] the
					// minutes, stacked in the narrow block.
					String[] h_m = t_value.split(":");
					Pic pic = Pics2.generateStringPic(Config.SIZE_BIG, h_m[0], new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 24), false);
					// The hour string goes at (2,4), and the minutes start directly below it with
					// no gap.
					Item hour_value = new Item(2, 4, pic);
					int pos = 0 + hour_value.getHeight();
					Pic pic1 = Pics2.generateStringPic(Config.SIZE_BIG, h_m[1], new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 24), false);
					Item min_value = new Item(2, pos, pic1);
					items.add(hour_value);
					items.add(min_value);

					// Day of month zero-padded to two digits, followed directly by the month: the
					// short US month name, or an entry of mon in Russian.
					SimpleDateFormat date_format = new SimpleDateFormat("dd", Locale.US);
					String d_value = date_format.format(new Date());
					Calendar c = Calendar.getInstance();
					c.setFirstDayOfWeek(Calendar.MONDAY);
					if (language.equalsIgnoreCase("ru")) {
						String month = mon[c.get(Calendar.MONTH)];
						d_value = d_value + month;
					}
					else {
					d_value = d_value + c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
					}
					// The date line is raised 9 pixels, which tucks it into the bottom of the
					// minute text's area.
					int pos1 = 8 + hour_value.getHeight() + min_value.getHeight() - 9;
					Pic pic2 = Pics2.generateStringPic(Config.SIZE_SMALL, d_value, new Canvas(Canvas.TYPE_PIXELS, 0, 0, 88, 16), false);
					Item date_value = new Item(1, pos1, pic2);
					items.add(date_value);

					// In 12-hour mode the two letters of the US AM/PM name are drawn one above the
					// other at x=31, beside the digits.
					if (timeformat == 0) {
						String pm_am = c.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.US);
						Pic pic3 = Pics2.generateStringPic(Config.SIZE_SMALL, pm_am.substring(0, 1), new Canvas(Canvas.TYPE_PIXELS, 0, 0, 65, 16), false);
						Item first = new Item(31, 8, pic3);
						int pos2 = 8 + first.getHeight();
						Pic pic4 = Pics2.generateStringPic(Config.SIZE_SMALL, pm_am.substring(1, 2), new Canvas(Canvas.TYPE_PIXELS, 0, 0, 65, 16), false);
						Item second = new Item(31, pos2, pic4);

						items.add(first);
						items.add(second);
					}
				}
				else if (style == Config.SCREEN_III) {
					// The 42-high SCREEN_III strip puts the time and date on two lines.
					Calendar c = Calendar.getInstance();
					c.setFirstDayOfWeek(Calendar.MONDAY);
					Item time_value;
					if (timeformat == 0) {
						SimpleDateFormat time_format = new SimpleDateFormat("hh:mm" , Locale.US);
						String t_value = time_format.format(new Date());
						Pic pic = Pics2.generateStringPic(Config.SIZE_BIG, t_value, new Canvas(Canvas.TYPE_PIXELS, 0, 0, 88, 24), false);
						time_value = new Item(4, 4, pic);
						String pm_am = c.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.US);
						Pic pic1 = Pics2.generateStringPic(Config.SIZE_SMALL, pm_am, new Canvas(Canvas.TYPE_PIXELS, 0, 0, 40, 16), false);
						// The AM/PM text sits at (66,10), to the right of the "hh:mm" string at
						// (4,4).
						Item pm_am_value = new Item(66, 10, pic1);
						items.add(time_value);
						items.add(pm_am_value);
					}
					else {
						SimpleDateFormat time_format = new SimpleDateFormat("HH:mm" , Locale.US);
						String t_value = time_format.format(new Date());
						Pic pic = Pics2.generateStringPic(Config.SIZE_BIG, t_value, new Canvas(Canvas.TYPE_PIXELS, 0, 0, 76, 24), false);
						// The 24-hour string uses a 76-wide canvas placed at x=20.
						time_value = new Item(20, 4, pic);
						items.add(time_value);
					}

					SimpleDateFormat date_format = new SimpleDateFormat("dd", Locale.US);
					String d_value = date_format.format(new Date());
					// Builds a US line such as "Tue 05 Mar" from the short weekday, the
					// zero-padded day and the short month.
					d_value = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US) + " " + d_value + " " + c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
					if (language.equalsIgnoreCase("ru")) {
						String dayOfWeek;
						// The Russian line uses the arrays and an unpadded day number, so the 5th
						// shows as 5 instead of 05. It also reads a fresh Calendar instead of c.
						dayOfWeek = day_of_week[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
						String month = mon[c.get(Calendar.MONTH)];
						d_value = dayOfWeek + " " + Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).toUpperCase(Locale.US) + " " + month;
					}
					// The date line starts 2 pixels below the time picture's height.
					int pos1 = 8 - 6 + time_value.getHeight();
					Pic pic2 = Pics2.generateStringPic(Config.SIZE_SMALL, d_value, new Canvas(Canvas.TYPE_PIXELS, 0, 0, 88, 16), false);
					Item date_value = new Item(8, pos1, pic2);
					items.add(date_value);
				}
				else {
					// Full-width strips and whole screens use the SCREEN_III arrangement moved
					// down to y=12, with AM/PM at (64,16).
					Calendar c = Calendar.getInstance();
					c.setFirstDayOfWeek(Calendar.MONDAY);
					Item time_value;
					if (timeformat == 0) {
						SimpleDateFormat time_format = new SimpleDateFormat("hh:mm" , Locale.US);
						String t_value = time_format.format(new Date());
						Pic pic = Pics2.generateStringPic(Config.SIZE_BIG, t_value, new Canvas(Canvas.TYPE_PIXELS, 0, 0, 88, 24), false);
						time_value = new Item(4, 12, pic);
						String pm_am = c.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.US);
						Pic pic1 = Pics2.generateStringPic(Config.SIZE_SMALL, pm_am, new Canvas(Canvas.TYPE_PIXELS, 0, 0, 40, 16), false);
						Item pm_am_value = new Item(64, 16, pic1);
						items.add(time_value);
						items.add(pm_am_value);
					}
					else {
						SimpleDateFormat time_format = new SimpleDateFormat("HH:mm" , Locale.US);
						String t_value = time_format.format(new Date());
						Pic pic = Pics2.generateStringPic(Config.SIZE_BIG, t_value, new Canvas(Canvas.TYPE_PIXELS, 0, 0, 76, 24), false);
						time_value = new Item(20, 12, pic);
						items.add(time_value);
					}

					SimpleDateFormat date_format = new SimpleDateFormat("dd", Locale.US);
					String d_value = date_format.format(new Date());
					d_value = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US) + " " + d_value + " " + c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
					if (language.equalsIgnoreCase("ru")) {
						String dayOfWeek = day_of_week[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
						String month = mon[c.get(Calendar.MONTH)];
						d_value = dayOfWeek + " " + Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).toUpperCase(Locale.US) + " " + month;
					}
					// Here the date line starts 16 pixels below the time picture's height.
					int pos1 = 8 + 8 + time_value.getHeight();
					Pic pic2 = Pics2.generateStringPic(Config.SIZE_SMALL, d_value, new Canvas(Canvas.TYPE_PIXELS, 0, 0, 88, 16), false);
					Item date_value = new Item(8, pos1, pic2);
					items.add(date_value);
				}
			}
			break;

		// The value is cast to Weather, and only the first entry of its weathers list is shown.
		case Config.BLOCK_WEATHER:
			if (value != null) {
				Weather weather = (Weather) value;
				if ((weather.weathers != null) && (weather.weathers.size() > 0)) {
					int pic_index = -1;
					if (weather.weathers.get(0) != null) {
						// Statuses 0 to 4 map to five icons; any other status leaves -1, and the
						// block stays empty.
						switch(weather.weathers.get(0).getCurStatus()) {
						case 0:
							pic_index = Config.PIC_INDEX_SUNNY;
							break;
						case 1:
							pic_index = Config.PIC_INDEX_CLOUDY;
							break;
						case 2:
							pic_index = Config.PIC_INDEX_MOSTCLOUDY;
							break;
						case 3:
							pic_index = Config.PIC_INDEX_RAINY;
							break;
						case 4:
							pic_index = Config.PIC_INDEX_SNOWY;
							break;
						}
					}

					if (pic_index != -1) {
						// In 48-wide slots the icon sits at (8,6) with the temperature below it; a
						// 24-pixel icon puts the text at y=34.
						if ((style == Config.SCREEN_IV) || ((style == Config.SCREEN_V) && ((index == 0) || (index == 1))) || ((style == Config.SCREEN_VI) && ((index == 1) || (index == 2)))) {
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, pic_index);
							Item weather_logo = new Item(8, 6, pic);
							items.add(weather_logo);
							int pos = 6 + 4 + weather_logo.getHeight();
							// The current temperature is followed by a fixed suffix character and
							// rendered into an 86-wide canvas.
							Pic pic1 = Pics2.generateStringPic(Config.SIZE_BIG, weather.weathers.get(0).getCurTemp() + "。", new Canvas(Canvas.TYPE_PIXELS, 0, 0, 86, 24), false);
							Item high_temp = new Item(10, pos, pic1);
							items.add(high_temp);
						}
						else if (style == Config.SCREEN_III) {
							// SCREEN_III places the temperature beside the icon at x = 22 + icon
							// width, y=14.
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, pic_index);
							Item weather_logo = new Item(8, 6, pic);
							items.add(weather_logo);
							int pos = 6 + 16 + weather_logo.getWidth();
							Pic pic1 = Pics2.generateStringPic(Config.SIZE_BIG, weather.weathers.get(0).getCurTemp() + "。", new Canvas(Canvas.TYPE_PIXELS, 0, 0, 90, 24), false);
							Item high_temp = new Item(pos, 14, pic1);
							items.add(high_temp);
						}
						else {
							// Full-width layouts match SCREEN_III, shifted 8 pixels down.
							Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, pic_index);
							Item weather_logo = new Item(8, 14, pic);
							items.add(weather_logo);
							int pos = 6 + 16 + weather_logo.getWidth();
							Pic pic1 = Pics2.generateStringPic(Config.SIZE_BIG, weather.weathers.get(0).getCurTemp() + "。", new Canvas(Canvas.TYPE_PIXELS, 0, 0, 90, 24), false);
							Item high_temp = new Item(pos, 22, pic1);
							items.add(high_temp);
						}
					}
				}
			}
			break;

		case Config.BLOCK_CALL:
			// 48-wide slots and full-width layouts both offset the pair of icons by (2,8); only
			// SCREEN_III starts at the block's corner.
			if ((style == Config.SCREEN_IV) || ((style == Config.SCREEN_V) && ((index == 0) || (index == 1))) || ((style == Config.SCREEN_VI) && ((index == 1) || (index == 2)))) {
				call_block(2, 8, value, items);
			}
			else if (style == Config.SCREEN_III) {
				call_block(0, 0, value, items);
			}
			else {
				call_block(2, 8, value, items);
			}
			break;

		case Config.BLOCK_SMS:
			if ((style == Config.SCREEN_IV) || ((style == Config.SCREEN_V) && ((index == 0) || (index == 1))) || ((style == Config.SCREEN_VI) && ((index == 1) || (index == 2)))) {
				sms_block(2, 8, value, items);
			}
			else if (style == Config.SCREEN_III) {
				sms_block(0, 0, value, items);
			}
			else {
				sms_block(2, 8, value, items);
			}
			break;

		// The value must be a Weather.WeatherInfo: a date line on top, then the icon at the left
		// with the high and low lines beside it.
		case Config.BLOCK_WEATHERLOG: {
			String d_value;

			Calendar c = Calendar.getInstance();
			c.setFirstDayOfWeek(Calendar.MONDAY);
			if (value != null) {
				Weather.WeatherInfo weather = (Weather.WeatherInfo) value;
				if (weather != null) {
					int pic_index = -1;
					switch(weather.getStatus()) {
					case 0:
						pic_index = Config.PIC_INDEX_SUNNY;
						break;
					case 1:
						pic_index = Config.PIC_INDEX_CLOUDY;
						break;
					case 2:
						pic_index = Config.PIC_INDEX_MOSTCLOUDY;
						break;
					case 3:
						pic_index = Config.PIC_INDEX_RAINY;
						break;
					case 4:
						pic_index = Config.PIC_INDEX_SNOWY;
						break;
					}

					// This break leaves the whole BLOCK_WEATHERLOG case, not just an inner block.
					// The list stays empty and giveItems still runs.
					if(pic_index == -1) {
						break;
					}
					d_value = weather.getDateInfo();
					Pic pic = Pics2.generateStringPic(Config.SIZE_SMALL, d_value, new Canvas(Canvas.TYPE_PIXELS, 0, 0, 90, 16), false);
					Item weather_time = new Item(4, 8, pic);
					items.add(weather_time);

					// The icon starts 14 pixels below the date line.
					int pos = 6 + 8 + weather_time.getHeight();
					Pic pic2 = Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, pic_index);
					Item weather_logo = new Item(4, pos, pic2);
					items.add(weather_logo);
					// The labels are English by default; the Russian labels replace them when the
					// language is Russian.
					String high_temp = "high: " + weather.getHigh();
					String low_temp = "low: " + weather.getLow();
					if(language.equalsIgnoreCase("ru"))
					{
						high_temp = "От: " + weather.getHigh();
						low_temp =  "До: " + weather.getLow();
					}

					// The high line starts 4 pixels above the icon, at x = 6 + icon width.
					int pos1 = 2 + 8 + weather_time.getHeight();
					Pic pic3 = Pics2.generateStringPic(Config.SIZE_SMALL, high_temp, new Canvas(Canvas.TYPE_PIXELS, 0, 0, 90, 16), false);
					Item high_temp_value = new Item(6 + weather_logo.getWidth(), pos1, pic3);

					// The low line goes below the high line, 6 pixels lower than a direct stack
					// from pos1.
					int pos2 = 8 + 8 + weather_time.getHeight() + high_temp_value.getHeight();
					Pic pic4 = Pics2.generateStringPic(Config.SIZE_SMALL, low_temp, new Canvas(Canvas.TYPE_PIXELS, 0, 0, 90, 16), false);
					Item low_temp_value = new Item(6 + weather_logo.getWidth(), pos2, pic4);

					items.add(high_temp_value);
					items.add(low_temp_value);
				}
			}
			break;
		}

		// The value is expected as "number" or "number\nname"; the icon is always drawn at
		// (32,24), and the caller text goes below it.
		case Config.BLOCK_INCALL: {
			int pos;
			Pic pic = Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_INCALL);
			Item call_logo = new Item(32, 24, pic);
			items.add(call_logo);

			if (value != null) {
				String[] call_values = ((String) value).split("\n");
				String number = call_values[0];
				if (call_values.length > 1) {
					String name = call_values[1];
					int pos1 = 24 + 3 + call_logo.getHeight();
					Pic pic1 = Pics2.generateStringPic(Config.SIZE_SMALL, name, new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 16), false);
					Item call_name = new Item(0, pos1, pic1);
					items.add(call_name);
				}

				// items[1] exists only if the name line was added, so the number drops by the
				// name's height. With a 32-pixel icon and a 16-pixel name, 16 + 30 + 32 gives 78.
				if (items.size() > 1) {
					pos = items.get(1).getHeight();
				}
				else {
					pos = 0;
				}
				pos += 24 + 3 + 3 + call_logo.getHeight();

				// The number gets a canvas two 16-pixel rows tall.
				Pic pic1 = Pics2.generateStringPic(Config.SIZE_SMALL, number, new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 16 + 16), false);
				Item call_number = new Item(0, pos, pic1);
				items.add(call_number);
			}
			else {
				// Only the icon is in the list on this path, so pos comes out as 30 plus the icon
				// height.
				if (items.size() > 1) {
					pos = items.get(1).getHeight();
				}
				else {
					pos = 0;
				}
				pos += 24 + 3 + 3 + call_logo.getHeight();

				Pic pic1 = Pics2.generateStringPic(Config.SIZE_SMALL, "unknown", new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 16 + 16), false);
				Item unknown = new Item(10, pos, pic1);
				items.add(unknown);
			}
			break;
		}

		// The value must be a MainService.Call_Log: a first line for the caller, and the call time
		// below it if present.
		case Config.BLOCK_CALLLOG: {
			int pos;
			if (value != null) {
				MainService.Call_Log call_log = (MainService.Call_Log) value;
				Item name;

				// The first line shows the name if set, otherwise the number, otherwise "unknown".
				if (call_log.getName() != null) {
					Pic pic = Pics2.generateStringPic(Config.SIZE_SMALL, call_log.getName(), new Canvas(Canvas.TYPE_PIXELS, 0, 0, 94, 16), false);
					name = new Item(2, 4, pic);
					items.add(name);
				}
				else if (call_log.getNumber() != null) {
					Pic pic = Pics2.generateStringPic(Config.SIZE_SMALL, call_log.getNumber(), new Canvas(Canvas.TYPE_PIXELS, 0, 0, 94, 16), false);
					name = new Item(2, 4, pic);
					items.add(name);
				}
				else {
					Pic pic = Pics2.generateStringPic(Config.SIZE_SMALL, "unknown", new Canvas(Canvas.TYPE_PIXELS, 0, 0, 94, 16), false);
					name = new Item(2, 4, pic);
					items.add(name);
				}

				if (call_log.getDt() != null) {
					// One of the three branches above always adds the first line, so items[0] is
					// that line and the time sits 4 pixels past its height.
					if (items.size() > 0) {
						pos = items.get(0).getHeight();
					}
					else {
						pos = 0;
					}
					pos +=  4;
					Pic pic = Pics2.generateStringPic(Config.SIZE_SMALL, call_log.getDt(), new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 16), false);
					Item when = new Item(0, pos, pic);
					items.add(when);
				}
			}
			else {
				// With no log entry, a placeholder line is shown in Russian or English.
				if(language.equalsIgnoreCase("ru"))
				{
				Pic pic = Pics2.generateStringPic(Config.SIZE_SMALL, "Нет Звонков...", new Canvas(Canvas.TYPE_PIXELS, 0, 0, 94, 16), false);
				Item no_call_log = new Item(2, 4, pic);
				items.add(no_call_log);
				}else
				{
					Pic pic = Pics2.generateStringPic(Config.SIZE_SMALL, "No Call Log...", new Canvas(Canvas.TYPE_PIXELS, 0, 0, 94, 16), false);
					Item no_call_log = new Item(2, 4, pic);
					items.add(no_call_log);
				}
			}
			break;
		}

		// An icon at (32,24) and a fixed "New SMS..." label always appear; a value of "number" or
		// "number\nname" adds lines below them.
		case Config.BLOCK_INSMS: {
			Pic pic1 = Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_INSMS);
			Item sms_logo = new Item(32, 24, pic1);
			items.add(sms_logo);

			int pos1 = 24 + 3 + sms_logo.getHeight();
			Pic pic2 = Pics2.generateStringPic(Config.SIZE_SMALL, "New SMS...", new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 16), false);
			Item new_sms = new Item(0, pos1, pic2);
			items.add(new_sms);

			if (value != null) {
				int pos2;
				String[] sms_values = ((String) value).split("\n");
				String number = sms_values[0];
				if (sms_values.length > 1) {
					String name = sms_values[1];
					pos2 = 24 + 3 + 3 + sms_logo.getHeight() + new_sms.getHeight();
					Pic pic_name = Pics2.generateStringPic(Config.SIZE_SMALL, name, new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 16), false);
					Item sms_name = new Item(0, pos2, pic_name);
					items.add(sms_name);
				}
				// items[2] is the sender name only when the value carried one, so the number moves
				// down by that height, with a 9-pixel total gap.
				if (items.size() > 2) {
					pos2 = items.get(2).getHeight();
				}
				else {
					pos2 = 0;
				}
				pos2 += 24 + 3 + 3 + 3 + sms_logo.getHeight() + new_sms.getHeight();
				Pic pic3 = Pics2.generateStringPic(Config.SIZE_SMALL, number, new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 16 + 16), false);
				Item sms_number = new Item(0, pos2, pic3);
				items.add(sms_number);
			}
			break;
		}

		// The value must be a MainService.Sms_Log. Up to three lines are stacked from y=0: sender,
		// time, then the message text in its own canvas.
		case Config.BLOCK_SMSLOG: {
			int pos;
			if (value != null) {
				MainService.Sms_Log sms_log = (MainService.Sms_Log) value;
				Item name;

				if (sms_log.getName() != null) {
					Pic pic = Pics2.generateStringPic(Config.SIZE_SMALL, sms_log.getName(), new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 16), false);
					name = new Item(0, 0, pic);
					items.add(name);
				}
				else if (!"goTonext".equals(sms_log.getNumber())) {
					if (sms_log.getNumber() != null) {
						Pic pic = Pics2.generateStringPic(Config.SIZE_SMALL, sms_log.getNumber(), new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 16 + 16), false);
						name = new Item(0, 0, pic);
						items.add(name);
					}
					else {
						Pic pic = Pics2.generateStringPic(Config.SIZE_SMALL, "unknown", new Canvas(Canvas.TYPE_PIXELS, 0, 0, 88, 16), false);
						name = new Item(8, 0, pic);
						items.add(name);
					}
				}

				// The time goes directly below whatever is items[0], or at y=0 if no sender line
				// was added.
				if (sms_log.getDt() != null) {
					if (items.size() > 0) {
						pos = items.get(0).getHeight();
					}
					else {
						pos = 0;
					}
					pos += 0;
					Pic pic = Pics2.generateStringPic(Config.SIZE_SMALL, sms_log.getDt(), new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 16), false);
					Item when = new Item(0, pos, pic);
					items.add(when);
				}

				if (sms_log.getText() != null) {
					// c_height is the height of the first line; height adds the second line's
					// height.
					int height = 0, c_height = 0;
					if (items.size() > 0) {
						c_height = height = items.get(0).getHeight();
					}
					if (items.size() > 1) {
						height += items.get(1).getHeight();
					}
					// The text canvas fills the rest of a 128-pixel column. With 16-pixel sender
					// and time lines it is 96 by 96.
					height = 128 - height;
					// This replaces the shared canvas field, so a later getSmsTextCanvas returns
					// this text canvas.
					canvas = new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, height);

					int pos1 = c_height + 0;

					if (items.size() > 1) {
						pos1 += items.get(1).getHeight();
					}

					// This is the only call in this method that passes true as the last argument,
					// and it renders into the shared canvas, not a throwaway one.
					Pic pic = Pics2.generateStringPic(Config.SIZE_SMALL, sms_log.getText(), canvas, true);
					Item what = new Item(0, pos1, pic);
					items.add(what);
				}

			}
			else {
				// With no log entry, a placeholder line is shown in Russian or English.
				if(language.equalsIgnoreCase("ru"))
				{

				Pic pic = Pics2.generateStringPic(Config.SIZE_SMALL, "\u041d\u0435\u0442 CMC...", new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 16), false);
				Item no_sms_log = new Item(0, 0, pic);
				items.add(no_sms_log);
				}else{
				Pic pic = Pics2.generateStringPic(Config.SIZE_SMALL, "No SMS Log...", new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 16), false);
				Item no_sms_log = new Item(0, 0, pic);
				items.add(no_sms_log);
			    }
			}
			break;
		}

		case Config.BLOCK_CAMERA: {
			// A single icon at the block's corner.
			Pic picture = Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_CAMERA);
			Item camera_logo = new Item(0, 0, picture);
			items.add(camera_logo);
			break;
		}

		// Three icons in a column: previous at y=4, play or stop in the middle, and next at the
		// bottom. The optional track name goes to the right of them.
		case Config.BLOCK_MUSIC: {
			Pic pic_music = Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_PREVIOUS);
			Item music_previous = new Item(0, 4, pic_music);
			items.add(music_previous);

			if (value != null) {
				Item music_play_stop;
				// The value is expected as "playing-flag" or "playing-flag\ntrack", where the flag
				// is compared with the exact string "true".
				String[] music_values = ((String) value).split("\n");
				// While playing, the middle icon is stop; any other first field shows play.
				if (music_values[0].equals("true")) {
					int pos1 = 4 + 32 + music_previous.getHeight();
					Pic pic_stop = Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_STOP);
					music_play_stop = new Item(0, pos1, pic_stop);
					items.add(music_play_stop);
				}
				else {
					int pos1 = 4 + 32 + music_previous.getHeight();
					Pic pic_play = Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_PLAY);
					music_play_stop = new Item(0, pos1, pic_play);
					items.add(music_play_stop);
				}

				if (music_values.length > 1) {
					int pos1 = 6 + music_previous.getWidth();
					String track_name = music_values[1];
					// The track name fits in the width left of 90 pixels after the icon column, at
					// y=40, in an 88-pixel-tall canvas.
					Pic pic2 = Pics2.generateStringPic(Config.SIZE_SMALL, track_name, new Canvas(Canvas.TYPE_PIXELS, 0, 0, 90 - music_previous.getWidth(), 88), false);
					Item music_track = new Item(pos1, 40, pic2);
					items.add(music_track);
				}
			}

			// The next icon goes below two icon heights plus 68 pixels; with 24-pixel icons it
			// lands at y=116.
			int pos1 = 4 + 64 + music_previous.getHeight() + music_previous.getHeight();
			Pic pic_next = Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_NEXT);
			Item music_next = new Item(0, pos1, pic_next);
			items.add(music_next);
			break;
		}
		case Config.BLOCK_CALENDAR: {
			// The icon sits at (32,24), followed by an optional title and time from the value
			// "title" or "title\ntime".
			Pic calendarlogo = Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_CALENDAR);
			Item calendar = new Item(32, 24, calendarlogo);
			items.add(calendar);

			if (value != null) {
				String[] calendar_values = ((String) value).split("\n");
				// split drops trailing empty strings, so a value of only newlines gives an empty
				// array; this check skips the title then.
				if (calendar_values.length > 0) {
					int pos1 = 4 + 24 + calendar.getHeight();
					Pic calendar_pic = Pics2.generateStringPic(Config.SIZE_SMALL, calendar_values[0], new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 16), false);
					Item calendar_title = new Item(0, pos1, calendar_pic);
					items.add(calendar_title);
					if (calendar_values.length > 1) {
						// The time line starts 4 pixels lower than a direct stack below the title.
						int pos = 4 + 28 + calendar_title.getHeight() + calendar.getHeight();
						Pic pic = Pics2.generateStringPic(Config.SIZE_SMALL, calendar_values[1], new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 16), false);
						Item calendar_time = new Item(0, pos, pic);
						items.add(calendar_time);
					}
				}
			}
			break;
		}

		}

		// Publishes the new list in one step; the previous list is dropped, not merged.
		giveItems(items);
	}

	/**
	 * Draws the call icon, then the SMS icon 48 to its right, at (x + 8, y + 8) and (x + 56, y +
	 * 8). A non-zero new count swaps to PIC_INDEX_INCALL or PIC_INDEX_INSMS. From the strip origin
	 * they land at (8, 8) and (56, 8).
	 */
	private void call_block(int x, int y, Object value, List<Item> items) {
		// The value must be a MainService.Miss_Log. A null value passes the cast and then fails on
		// the field read.
		MainService.Miss_Log miss_log_call = (MainService.Miss_Log) value;
		if (miss_log_call.new_calls == 0) {
			Item call_call = new Item(x + 8, y + 8, Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_CALL));
			items.add(call_call);
		}
		else {
			Item call_call = new Item(x + 8, y + 8, Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_INCALL));
			items.add(call_call);
		}
		if (miss_log_call.new_sms == 0) {
			Item call_sms = new Item(x + 56, y + 8, Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_SMS));
			items.add(call_sms);
		}
		else {
			Item call_sms = new Item(x + 56, y + 8, Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_INSMS));
			items.add(call_sms);
		}
	}

	/**
	 * Mirror of call_block: the SMS icon takes the left slot at x + 8 and the call icon the right
	 * slot at x + 56, so the block's own kind is shown first.
	 */
	private void sms_block(int x, int y, Object value, List<Item> items) {
		MainService.Miss_Log miss_log_sms = (MainService.Miss_Log) value;
		if (miss_log_sms.new_sms == 0) {
			Item sms_sms = new Item(x + 8, y + 8, Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_SMS));
			items.add(sms_sms);
		}
		else {
			Item sms_sms = new Item(x + 8, y + 8, Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_INSMS));
			items.add(sms_sms);
		}
		if (miss_log_sms.new_calls == 0) {
			Item sms_call = new Item(x + 56, y + 8, Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_CALL));
			items.add(sms_call);
		}
		else {
			Item sms_call = new Item(x + 56, y + 8, Pics2.generateFixedPic(Config.ITEM_PIC, Config.SIZE_BIG, Config.PIC_INDEX_INCALL));
			items.add(sms_call);
		}
	}

}
