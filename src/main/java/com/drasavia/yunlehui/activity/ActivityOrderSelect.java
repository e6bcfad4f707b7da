/*
 * A selection screen that receives a list of items, a mode, a title and a position through intent
 * extras, shows the items in a list, and flips their isChecked flags as the user taps rows. Radio
 * mode keeps exactly the tapped row checked, while any other mode toggles rows independently.
 * Every way of leaving the screen goes through finish(), which sends the edited list, the mode and
 * the unchanged position back as the result. Callers launch it through redirectToActivityForResult
 * and read the result in onActivityResult.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterListOrderSelect;
import com.drasavia.yunlehui.entity.ItemOrderSelect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityOrderSelect extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    //-------------------------------------------------------
    // 跳转所附带的参数
    //-------------------------------------------------------
    public static final String INTENT_LIST = "intent_list";
    public static final String INTENT_TYPE = "intent_type";
    /**
     * Not used by this screen; it is copied back into the result unchanged, or as -1 if the caller
     * gave none.
     */
    public static final String INTENT_POSITION = "intent_position";
    /**
     * Private, unlike the other keys, so only redirectToActivityForResult can supply the title.
     */
    private static final String INTENT_TITLE = "intent_title";

    //-------------------------------------------------------
    // View类型
    //-------------------------------------------------------
    enum EditType { radio, check }

    //-------------------------------------------------------
    // variables
    //-------------------------------------------------------
    private List<ItemOrderSelect> mList;
    /**
     * If the intent carried no type this stays null, and onItemClick then falls into the toggle
     * branch, the same as check mode.
     */
    private EditType mType;
    private String mTitle;
    private AdapterListOrderSelect mAdapter;

    //-------------------------------------------------------
    // view variables
    //-------------------------------------------------------
    private LinearLayout layBack;
    private TextView tvTitle;
    private ListView lvContent;

    //-------------------------------------------------------
    // override methods
    //-------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_select);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    public void onClick(View view) {
        if (view == layBack) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every item's flag is rewritten, so exactly one stays checked. For example, tapping
        // position 2 of 4 items leaves only index 2 checked, and tapping an already checked row
        // keeps it checked.
        if (mType == EditType.radio) {
            for (int i = 0; i < mList.size(); i++) {
                mList.get(i).isChecked = (i == position);
            }
        }
        else {
            // Check mode flips only the tapped row, so tapping a row twice restores its original
            // state.
            mList.get(position).isChecked = !mList.get(position).isChecked;
        }
        // The flags were changed in mList, the list handed to the adapter, so the view must be
        // told to redraw them.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Routed through finish() so a back press still returns the selection.
        finish();
    }

    @Override
    public void finish() {
        // The result must be set before super.finish(), because a result set after finishing is
        // not delivered. As a result, every exit reports RESULT_OK, even when nothing changed.
        setResultData();
        super.finish();
    }

    //-------------------------------------------------------
    // initialize methods
    //-------------------------------------------------------
    private void initVariable() {
        Intent intent = getIntent();
        mType = (EditType)intent.getSerializableExtra(INTENT_TYPE);
        mTitle = intent.getStringExtra(INTENT_TITLE);
        // Unchecked cast: the caller must have sent an ArrayList of ItemOrderSelect under
        // INTENT_LIST.
        mList = (ArrayList<ItemOrderSelect>)intent.getSerializableExtra(INTENT_LIST);
        // The adapter is created before any views exist; bindData attaches it later, so onCreate
        // must keep this call order.
        mAdapter = new AdapterListOrderSelect(mList, this);
    }

    private void initView() {
        layBack = (LinearLayout)findViewById(R.id.lay_order_select_back);
        tvTitle = (TextView)findViewById(R.id.tv_order_select_title);
        lvContent = (ListView)findViewById(R.id.lv_order_select_content);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        lvContent.setOnItemClickListener(this);
    }

    private void bindData() {
        tvTitle.setText(mTitle);
        lvContent.setAdapter(mAdapter);
    }

    //-------------------------------------------------------
    // other methods
    //-------------------------------------------------------

    /**
     * 将选择的结果返回到上一个界面.
     */
    private void setResultData() {
        // Reuses the launching intent, so the title extra travels back too, and INTENT_LIST is
        // overwritten with the edited list.
        Intent intent = getIntent();
        intent.putExtra(INTENT_LIST, (Serializable) mList);
        intent.putExtra(INTENT_TYPE, mType);
        intent.putExtra(INTENT_POSITION, getIntent().getIntExtra(INTENT_POSITION, -1));
        setResult(RESULT_OK, intent);
    }

    //-------------------------------------------------------
    // static methods
    //-------------------------------------------------------

    /**
     * 将Activity跳转到ActivitOrderSelect界面中.
     */
    public static void redirectToActivityForResult(Activity activity, EditType type, String title,
                                          List<ItemOrderSelect> list, int position, int requestCode) {
        Intent intent = new Intent(activity, ActivityOrderSelect.class);
        intent.putExtra(INTENT_TYPE, type);
        intent.putExtra(INTENT_TITLE, title);
        // The list is cast to Serializable here, so passing a List implementation that is not
        // serializable throws ClassCastException.
        intent.putExtra(INTENT_LIST, (Serializable) list);
        intent.putExtra(INTENT_POSITION, position);
        activity.startActivityForResult(intent, requestCode);
    }

}
