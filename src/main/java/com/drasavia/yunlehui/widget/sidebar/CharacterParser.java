/*
 * Turns a string into lowercase, toneless pinyin one char at a time through pinyin4j, using one
 * shared instance whose output format is set once in the constructor. A char with no reading, such
 * as a Latin letter or digit, is appended unchanged, so "张三A" becomes "zhangsanA".
 */
package com.drasavia.yunlehui.widget.sidebar;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（pinyin4j）：“张三” -> “zhangsan”，非汉字原样保留
 */
public class CharacterParser {
    private static CharacterParser sInstance;
    private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

    private CharacterParser() {
        mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as the letter v, so a reading like lü comes out as "lv".
        mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Creates the instance lazily; synchronized so two threads calling at once cannot build two.
     */
    public static synchronized CharacterParser getInstance() {
        if (sInstance == null) {
            sInstance = new CharacterParser();
        }
        return sInstance;
    }

    /** 把一句话转成拼音（多音字取第一个读音） */
    public String getSelling(String chs) {
        StringBuilder sb = new StringBuilder();
        // A null argument throws NullPointerException here; an empty string gives "".
        for (char c : chs.toCharArray()) {
            String[] pinyins = null;
            try {
                pinyins = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // On a format error pinyins stays null, so the char is kept as is below.
                e.printStackTrace();
            }
            if (pinyins != null && pinyins.length > 0) {
                sb.append(pinyins[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
