/*
 * Builds the bracketed hex codes of three emoji pages once, at class load, and turns chat HTML
 * into plain text. The static block fills each list from code-point ranges and single values, then
 * copies it into its fixed-size array. filterHtml strips tags, unwraps image sources and decodes
 * entities through EmojiTable.decodeEntity.
 */
package bank.net;

import java.util.ArrayList;
import java.util.List;

/**
 * Emoji表情对应关系
 */
public final class EmojiNames {

	/**
	 * 各表情的对照表
	 */
	public static List<String>    smileys       = new ArrayList<String>();
	public static List<String>    animals       = new ArrayList<String>();
	public static List<String>    foods         = new ArrayList<String>();
	public static List<String>    hearts        = new ArrayList<String>();
	public static List<String>    hands         = new ArrayList<String>();
	public static List<String>    places        = new ArrayList<String>();
	public static List<String>    objects       = new ArrayList<String>();
	public static List<String>    flags         = new ArrayList<String>();
	public static List<String>    recentEmojis  = new ArrayList<String>();

	public static String[]         smileyCodes    = new String[36];
	public static String[]         animalCodes    = new String[36];
	public static String[]         foodCodes      = new String[30];
	public static String[]         heartCodes     = new String[21];
	public static String[]         handCodes      = new String[21];
	public static String[]         placeCodes     = new String[21];
	public static String[]         flagCodes      = new String[21];
	/** The three pages of FaceView: 35 of the smileys, the animals, the foods. */
	public static final String[]   firstPage = smileyCodes, secondPage = animalCodes, thirdPage = foodCodes;


    static {
    	// Each code point becomes "[" + uppercase hex + "]", so 128512 gives "[1F600]"; this range
    	// yields 36 entries, exactly filling smileyCodes.
    	for(int i = 128512; i <= 128547; i++) {
    		smileys.add("[" + Integer.toHexString(i).toUpperCase()+ "]");
    	}

        for(int i = 0; i < smileys.size(); i++) {
        	smileyCodes[i] = (String) smileys.get(i);
        }

		for(int i = 128548; i <= 128567; i++) {
			animals.add("[" + Integer.toHexString(i).toUpperCase() + "]");
		}

		for(int i = 127818; i <= 127831; i++) {
			animals.add("[" + Integer.toHexString(i).toUpperCase() + "]");
		}

		animals.add("[" + Integer.toHexString(128014).toUpperCase() + "]");
		animals.add("[" + Integer.toHexString(128048).toUpperCase() + "]");

		// Two ranges of 20 and 14 plus two single values give 36 entries, the length of
		// animalCodes; a longer list would throw ArrayIndexOutOfBoundsException here and fail
		// class initialization.
		for(int i = 0; i < animals.size(); i++) {
			animalCodes[i] = (String) animals.get(i);
		}

		for(int i = 127835; i <= 127838; i++) {
			foods.add("[" + Integer.toHexString(i).toUpperCase() + "]");
		}

		for(int i = 127840; i <= 127843; i++) {
			foods.add("[" + Integer.toHexString(i).toUpperCase() + "]");
		}

		for(int i = 127860; i <= 127868; i++) {
			foods.add("[" + Integer.toHexString(i).toUpperCase() + "]");
		}

		// Two values inside this range are skipped, so it adds 8 of its 10; foods totals 4+4+9+8+5
		// = 30, the length of foodCodes.
		for(int i = 128143; i <= 128152; i++) {

			if (i != 128146 && i != 128147) {

				foods.add("[" + Integer.toHexString(i).toUpperCase() + "]");
			}
		}

		foods.add("[" + Integer.toHexString(128054).toUpperCase() + "]");
		foods.add("[" + Integer.toHexString(128057).toUpperCase() + "]");
		foods.add("[" + Integer.toHexString(128059).toUpperCase() + "]");
		foods.add("[" + Integer.toHexString(128060).toUpperCase() + "]");
		foods.add("[" + Integer.toHexString(128051).toUpperCase() + "]");

		for(int i = 0; i < foods.size(); i++) {
			foodCodes[i] = (String) foods.get(i);
		}
    }
    
    /**
     * 转换字符串
     * @param str
     * @return
     */
    public static String filterHtml(String str){
		
     	// Removes every tag not starting with br, img or a newline, so "<b>hi</b>" becomes "hi",
     	// then trims.
     	str = str.replaceAll("<(?!br|img|\n)[^>]+>", "").trim();
     	// Unwraps image tags to their src value: "<img src="a.png">" becomes "a.png"; any other
     	// "\">" in the text is removed too.
     	str = str.replaceAll("<img src=\"", "").replaceAll("\">","");
		return decodeEntities(str);
     }
  
    public static String htmlToText(String str){
		return filterHtml(str);
    }

    /**
     * 获取网页中特定字符
     * @param s
     * @return
     */
    private static String decodeEntities(String s){
    	
        String str = "";
        // A ";" is dropped only when it terminates an entity, e.g. "a&#66;b" splits into
        // "a&#66" and "b" and decodes to "aBb"; any other ";" is kept.
        String[] strs = s.split(";", -1);
        String s1 = "";
        String s2 = "";
        // The -1 limit keeps trailing empty segments, so "a;" splits into "a" and "" and comes
        // back as "a;".
        for (int i = 0; i < strs.length; i++) {
            boolean last = i == strs.length - 1;
            // Only the exact text "<br>" is removed; a "<br/>" kept by filterHtml passes through.
            if(strs[i].contains("<br>")){
            	strs[i] = strs[i].replaceAll("<br>", "");
            }
            // The entity, if any, is the text from the last "&" to the end of the segment.
            int inde = strs[i].lastIndexOf("&");
            s2 = strs[i];
            // An unknown name yields null and the segment is kept whole, so "a&foo;b" stays
            // unchanged; the last segment is decoded too, so "x&amp" ends as "x&".
            String dec = inde >= 0 ? EmojiTable.decodeEntity(s2.substring(inde + 1)) : null;
            if (dec != null) {
                s1 = s2.substring(0, inde);
                str += s1 + dec;
            } else {
                str += s2 + (last ? "" : ";");
            }
        }
        return str;
    }
}
