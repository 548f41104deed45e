/*
 * Maps a kind number from 0 to 19 to matching color and drawable resource ids and to a black or
 * white text color; any other kind falls back to a default. getColor and getDrawable return
 * resource ids that still have to be resolved, while getTextColor returns an ARGB value directly.
 */
package jp.melvono.hiron.Diagrams;

public class ColorResource {
	/**
	 * Returns an R.color id, not a color value. A kind of 25 or -1 gives R.color.black.
	 */
	public static int getColor(int kind) {
		int color = 0;
		switch (kind) {
		case 0: color = R.color.color0; break;
		case 1: color = R.color.color1; break;
		case 2: color = R.color.color2; break;
		case 3: color = R.color.color3; break;
		case 4: color = R.color.color4; break;
		case 5: color = R.color.color5; break;
		case 6: color = R.color.color6; break;
		case 7: color = R.color.color7; break;
		case 8: color = R.color.color8; break;
		case 9: color = R.color.color9; break;
		case 10: color = R.color.color10; break;
		case 11: color = R.color.color11; break;
		case 12: color = R.color.color12; break;
		case 13: color = R.color.color13; break;
		case 14: color = R.color.color14; break;
		case 15: color = R.color.color15; break;
		case 16: color = R.color.color16; break;
		case 17: color = R.color.color17; break;
		case 18: color = R.color.color18; break;
		case 19: color = R.color.color19; break;
		default: color = R.color.black; break;
		}
		return color;
	}
	/**
	 * Uses the same 0 to 19 table for drawables. Out-of-range kinds get R.drawable.color.
	 */
	public static int getDrawable(int kind) {
		int color = 0;
		switch (kind) {
		case 0: color = R.drawable.color0; break;
		case 1: color = R.drawable.color1; break;
		case 2: color = R.drawable.color2; break;
		case 3: color = R.drawable.color3; break;
		case 4: color = R.drawable.color4; break;
		case 5: color = R.drawable.color5; break;
		case 6: color = R.drawable.color6; break;
		case 7: color = R.drawable.color7; break;
		case 8: color = R.drawable.color8; break;
		case 9: color = R.drawable.color9; break;
		case 10: color = R.drawable.color10; break;
		case 11: color = R.drawable.color11; break;
		case 12: color = R.drawable.color12; break;
		case 13: color = R.drawable.color13; break;
		case 14: color = R.drawable.color14; break;
		case 15: color = R.drawable.color15; break;
		case 16: color = R.drawable.color16; break;
		case 17: color = R.drawable.color17; break;
		case 18: color = R.drawable.color18; break;
		case 19: color = R.drawable.color19; break;
		default: color = R.drawable.color; break;
		}
		return color;
	}
	public static int getTextColor(int kind) {
		// Values are ARGB with full alpha. Kinds 0, 6, 7, 8, 14, 15, 16 and 18 get white text
		// (0xffffffff), so getTextColor(7) is white. Every other kind, including out-of-range
		// ones, gets black.
		int color = 0xff000000;
		switch (kind) {
		// 白字
		case 0:
		case 18:
		case 14:
		case 6:
		case 15:
		case 7:
		case 16:
		case 8:
			color = 0xffffffff;
			break;
		// 黒字
		default:
			color = 0xff000000;
			break;
		}
		return color;
	}
}
