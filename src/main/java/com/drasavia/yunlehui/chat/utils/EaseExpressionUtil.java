/*
 * Holds the text codes of the built-in expressions, in the same order as their numbered images.
 */
package com.drasavia.yunlehui.chat.utils;

/**
 * 表情表：表情在文字中的写法，第 i 个表情的图片是 drawable/ee_(i+1)
 */
public class EaseExpressionUtil {

    public static final String[] EXPRESSIONS = {
            "[):]", "[:D]", "[;)]", "[:-o]", "[:p]", "[(H)]", "[:@]", "[:s]", "[:$]", "[:(]",
            "[:'(]", "[:|]", "[(a)]", "[8o|]", "[8-|]", "[+o(]", "[<o)]", "[|-)]", "[*-)]", "[:-#]",
            "[:-*]", "[^o)]", "[8-)]", "[(|)]", "[(u)]", "[(S)]", "[(*)]", "[(#)]", "[(R)]", "[({)]",
            "[(})]", "[(k)]", "[(F)]", "[(W)]", "[(D)]"
    };

    /**
     * 第 index 个表情的文字
     */
    public static String getItemString(int index) {
        // Valid indexes run from 0 to EXPRESSIONS.length - 1, which is 0 to 34. Any other index
        // throws ArrayIndexOutOfBoundsException.
        return EXPRESSIONS[index];
    }
}
