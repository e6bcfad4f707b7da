/*
 * Turns text into a Spannable in which each occurrence of every string in
 * EaseExpressionUtil.EXPRESSIONS is covered by an ImageSpan. The image is the drawable named ee_
 * plus the expression's 1-based index, looked up by name in the app package through the
 * application context.
 */
package com.drasavia.yunlehui.widget.chat.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.drasavia.yunlehui.App;
import com.drasavia.yunlehui.chat.utils.EaseExpressionUtil;

/**
 * 把文字中的表情写法换成表情图片
 */
public class HXSmileUtil {

    public static Spannable getSmiledText(CharSequence text) {
        Context context = App.getInstance();
        Spannable spannable = new SpannableString(text);
        String string = text.toString();
        // Index i pairs expression i with drawable ee_(i+1); for example, the first expression
        // uses ee_1. The order of EXPRESSIONS therefore decides which image each expression gets.
        for (int i = 0; i < EaseExpressionUtil.EXPRESSIONS.length; i++) {
            String expression = EaseExpressionUtil.EXPRESSIONS[i];
            // getIdentifier returns 0 when no drawable of that name exists.
            int resId = context.getResources().getIdentifier("ee_" + (i + 1), "drawable", context.getPackageName());
            int start = string.indexOf(expression);
            while (start >= 0) {
                spannable.setSpan(new ImageSpan(context, resId), start, start + expression.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after the end of each match, so matches of one expression
                // never overlap.
                start = string.indexOf(expression, start + expression.length());
            }
        }
        return spannable;
    }
}
