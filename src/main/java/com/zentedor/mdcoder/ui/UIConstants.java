/*
 * Integer colour constants written as hex RGB for backgrounds, text, selection, text boxes,
 * tables, dividers, header and scrollbar, plus a horizontal scroll step.
 */
package com.zentedor.mdcoder.ui;

public class UIConstants {

	public final static int COLOR_BACKGROUND = 0xFFFFFF;

	public final static int COLOR_TEXT = 0x000000;
	public final static int COLOR_TEXT2 = 0x0000C0;
	public final static int COLOR_TEXT3 = 0x404040;
	public final static int COLOR_TEXT4 = 0xFF0000;

	/**
	 * Written with fewer than six hex digits, so the high bytes are zero: 0x306B has red 0x00,
	 * green 0x30 and blue 0x6B.
	 */
	public final static int COLOR_SELECTION_FRAME = 0x306B;
	public final static int COLOR_SELECTION_BG = 0x5dE7;
	public final static int COLOR_SELECTION_TEXT = 0xFFFFFF;

	public final static int COLOR_TEXTBOX_FRAME = 0x000000;
	public final static int COLOR_TEXTBOX_BG = 0xe0e0ff;
	public final static int COLOR_TEXTBOX_TEXT = 0x000000;

	public final static int COLOR_TEXTBOX_DISABLED_FRAME = 0xFFFFFF;
	public final static int COLOR_TEXTBOX_DISABLED_BG = 0xFFFFFF;
	public final static int COLOR_TEXTBOX_DISABLED_TEXT = 0x404040;

	/**
	 * This is the only value here with 0xFF set in the top byte above the RGB bytes.
	 */
	public final static int COLOR_BUTTON_BG = 0xFF888888;

	public final static int COLOR_TABLE_BG = 0xFFFFFF;
	public final static int COLOR_TABLE_BG_ALT = 0xf0f0ff;
	public final static int COLOR_TABLE_TEXT = 0x000000;
	/**
	 * Same values as the selection background and frame above.
	 */
	public final static int COLOR_TABLE_SELECTED_BG = 0x5dE7;
	public final static int COLOR_TABLE_SELECTED_FRAME = 0x306B;
	public final static int COLOR_TABLE_SELECTED_TEXT = 0xFFFFFF;
	/**
	 * Only the blue byte is set, at 0x40.
	 */
	public final static int COLOR_TABLE_HEADER_BG = 0x40;
	public final static int COLOR_TABLE_HEADER_TEXT = 0xFFFFFF;

	public final static int COLOR_TABLE_SELECTED_BG2 = 0x5CACEE;

	public final static int COLOR_DIVIDER = 0xC0C0C0;

	public final static int COLOR_HEADER_BG = 0xE6EBF1;
	public final static int COLOR_SCROLLBAR_BORDER = 0x666666;
	public final static int COLOR_SCROLLBAR_BAR = 0x51CE;
	public final static int COLOR_SCROLLBAR_BG = 0x40;


	public final static int H_SCROLL_STEP =  40; 


}
