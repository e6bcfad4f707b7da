/*
 * A three-choice review picker: tapping the good, general or bad area selects that level, shows
 * its checked icon and resets the other two to selector drawables. The choice lives in
 * mCurrentLevel, which starts as Empty and is read back either as the enum or as an int code.
 * onClick routes taps to changeLevel, which callers may also call directly to preselect a level.
 */
package com.drasavia.yunlehui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drasavia.yunlehui.R;

public class OrderedReviewLevelView extends LinearLayout implements View.OnClickListener {
    /**
     * Starts as Empty, meaning nothing is chosen; getCurrentLevelInt reports that as -1.
     */
    private Level mCurrentLevel = Level.Empty;
    private View layGood;
    private ImageView ivGood;
    private View layGeneral;
    private ImageView ivGeneral;
    private View layBad;
    private ImageView ivBad;

    public OrderedReviewLevelView(Context context) {
        super(context);
        initView();
    }

    public OrderedReviewLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OrderedReviewLevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        View view = inflate(getContext(), R.layout.view_ordered_review_level, this);
        layGood = view.findViewById(R.id.lay_review_good);
        ivGood = (ImageView) view.findViewById(R.id.iv_review_good);
        layGeneral = view.findViewById(R.id.lay_review_general);
        ivGeneral = (ImageView) view.findViewById(R.id.iv_review_general);
        layBad = view.findViewById(R.id.lay_review_bad);
        ivBad = (ImageView) view.findViewById(R.id.iv_review_bad);
        // This view is the listener for all three areas; onClick tells them apart by object
        // identity.
        layGood.setOnClickListener(this);
        layGeneral.setOnClickListener(this);
        layBad.setOnClickListener(this);
    }

    public Level getCurrentLevel() {
        return mCurrentLevel;
    }

    /**
     * Maps Good, General and Bad to 0, 1 and 2, and Empty to -1; for example, after a tap on the
     * general area this returns 1.
     */
    public int getCurrentLevelInt() {
        int result = -1;
        if (mCurrentLevel != Level.Empty) {
            if (mCurrentLevel == Level.Good) {
                result = 0;
            } else if (mCurrentLevel == Level.General) {
                result = 1;
            } else if (mCurrentLevel == Level.Bad) {
                result = 2;
            }
        }
        return result;
    }

    public void changeLevel(Level level) {
        // Repeating the current level does nothing, so tapping an already checked area redraws
        // nothing. Passing Empty records Empty but matches no icon branch, so the icons keep their
        // previous look.
        if (mCurrentLevel != level) {
            mCurrentLevel = level;
            if (level == Level.Good) {
                ivGood.setImageResource(R.drawable.ic_ordered_review_good_checked);
                ivGeneral.setImageResource(R.drawable.selector_ordered_review_general);
                ivBad.setImageResource(R.drawable.selector_ordered_review_bad);
            } else if (level == Level.General) {
                ivGood.setImageResource(R.drawable.selector_ordered_review_good);
                ivGeneral.setImageResource(R.drawable.ic_ordered_review_general_checked);
                ivBad.setImageResource(R.drawable.selector_ordered_review_bad);
            } else if (level == Level.Bad) {
                ivGood.setImageResource(R.drawable.selector_ordered_review_good);
                ivGeneral.setImageResource(R.drawable.selector_ordered_review_general);
                ivBad.setImageResource(R.drawable.ic_ordered_review_bad_checked);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layGood) {
            changeLevel(Level.Good);
        } else if (v == layGeneral) {
            changeLevel(Level.General);
        } else if (v == layBad) {
            changeLevel(Level.Bad);
        }
    }

    public enum Level {
        Empty,
        Good,
        General,
        Bad;
    }
}
