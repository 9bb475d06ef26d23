/*
 * Keys for the shared preferences file named by HOLIDAYCARDS, with each key paired with a _DEF
 * default value.
 */
package cn.brirovia.holidaycards.international;

public class Constant {
	//Shared Preferences
	public final static String HOLIDAYCARDS = "holidaycards";
	public final static String SHOW_WATERMARK = "show_watermark";
	public final static boolean SHOW_WATERMARK_DEF=true;
	public final static String NOWDAY = "nowday";
	public final static String NOWDAY_DEF = "000000000000";
	public final static String CARDS_NUMBER = "cards_number";
	public final static long CARDS_NUMBER_DEF = 0L;
}
