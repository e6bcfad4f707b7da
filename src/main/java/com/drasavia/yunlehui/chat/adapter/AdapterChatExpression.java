/*
 * Fills one page of the expression grid with the given expression strings plus one extra trailing
 * cell drawn as a delete key. Because of that extra cell, the count and getItem are offset by one
 * at the end.
 */
package com.drasavia.yunlehui.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.widget.chat.utils.HXSmileUtil;

import java.util.List;

/**
 * 一页表情，最后一格是删除键
 */
public class AdapterChatExpression extends ArrayAdapter<String> {

    public AdapterChatExpression(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public int getCount() {
        // Reports one cell more than the data. For example, 20 expressions give 21 cells, and
        // index 20 is the delete cell.
        return super.getCount() + 1;
    }

    @Override
    public String getItem(int position) {
        // The delete cell has no string, so null is returned for it.
        return position < super.getCount() ? super.getItem(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.row_chat_expression, null);
        }
        TextView tvExpression = (TextView) convertView.findViewById(R.id.tv_chat_expression);
        if (position < super.getCount()) {
            tvExpression.setText(HXSmileUtil.getSmiledText(getItem(position)));
            // The background is cleared because a recycled cell may previously have been the
            // delete cell.
            tvExpression.setBackgroundResource(0);
        } else {
            // The text is cleared for the same reason in the other direction, since a recycled
            // cell may still hold an expression.
            tvExpression.setText("");
            tvExpression.setBackgroundResource(R.drawable.ic_chat_expression_delete);
        }
        return convertView;
    }
}
