/*
 * Lets the user pick a phone contact and returns that contact's number to the caller as an
 * activity result. On create it binds an empty adapter and asks for READ_CONTACTS on API 23 and up
 * when it is not held; once allowed, it runs an asynchronous query over phone data rows. The inner
 * handler builds ItemContact entries, each with a pinyin string and a one-letter sort key, sorts
 * them with PinyinComparator and hands them to the adapter. Typing in the search box filters that
 * in-memory list, and the side bar jumps to a letter's first row. Tapping a row finishes with
 * RESULT_OK and the number.
 */
package com.drasavia.yunlehui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterListContact;
import com.drasavia.yunlehui.entity.ItemContact;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.sidebar.CharacterParser;
import com.drasavia.yunlehui.widget.sidebar.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 选择联系人
 */
public class ActivityContactChoose extends BaseActivity implements SideBar.OnTouchingLetterChangedListener, View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher, View.OnFocusChangeListener {

    /**
     * Request code that links the permission request in bindData to the matching branch in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ENABLE_READ_CONTACT = 7;

    private Activity mActivity;
    /**
     * Extra key under which onItemClick returns the chosen number; the caller reads the result
     * with it.
     */
    public static final String INTENT_NUMBER = "INTENT_NUMBER";

    private View layBack;
    private EditText etSearch;
    private ImageView ivCancel;
    private ListView lvContact;
    private SideBar sbIndex;
    private TextView tvIndex;

    private AdapterListContact mAdapter;
    /**
     * Full contact list from the last query; filterData selects from it, and an empty filter hands
     * this same list object to the adapter.
     */
    private List<ItemContact> mItems;

    private CharacterParser mCharacterParser;
    private PinyinComparator mPinyinComparator;

    /**
     * Started for a result, so the caller receives the chosen number in onActivityResult under
     * this requestCode.
     */
    public static void redirectToActivity(Activity source, int requestCode) {
        Intent intent = new Intent(source, ActivityContactChoose.class);
        source.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ENABLE_READ_CONTACT:
                // An empty grantResults array (an interrupted request) is treated as a denial, and
                // the screen closes because it has nothing to show.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.show(R.string.toast_permission_contact_error);
                    finish();
                } else {
                    GetContactsDataHandler getContactsDataHandler = new GetContactsDataHandler(getContentResolver());
                    getContactsDataHandler.startQuery();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_choose);
        // Order matters: initVariable creates the adapter and list used later, initView must find
        // the views before initListener attaches to them, and bindData comes last.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mAdapter = new AdapterListContact(mActivity);

        mCharacterParser = CharacterParser.getInstance();
        mPinyinComparator = new PinyinComparator();

        mItems = new ArrayList<>();
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        etSearch = (EditText) findViewById(R.id.et_contact_search);
        ivCancel = (ImageView) findViewById(R.id.iv_contact_cancle);
        lvContact = (ListView) findViewById(R.id.lv_contact);
        sbIndex = (SideBar) findViewById(R.id.sb_contact);
        tvIndex = (TextView) findViewById(R.id.tv_contact_index);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        ivCancel.setOnClickListener(this);
        sbIndex.setOnTouchingLetterChangedListener(this);
        lvContact.setOnItemClickListener(this);
        etSearch.addTextChangedListener(this);
        etSearch.setOnFocusChangeListener(this);
    }

    private void bindData() {
        lvContact.setAdapter(mAdapter);

        // Below API 23 the permission is granted at install, so the query runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadContactPermissions = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS);
            if (hasReadContactPermissions != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_ENABLE_READ_CONTACT);
            } else {
                GetContactsDataHandler getContactsDataHandler = new GetContactsDataHandler(getContentResolver());
                getContactsDataHandler.startQuery();
            }
        } else {
            GetContactsDataHandler getContactsDataHandler = new GetContactsDataHandler(getContentResolver());
            getContactsDataHandler.startQuery();
        }
    }

    private void filterData(String filterStr) {
        List<ItemContact> filterDateList = new ArrayList<>();

        // An empty filter restores the whole list and hides the clear button.
        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = mItems;
            ivCancel.setVisibility(View.INVISIBLE);
        } else {
            filterDateList.clear();
            for (ItemContact sortModel : mItems) {
                String name = sortModel.name;
                // A contact matches if its name contains the text as typed, or its pinyin starts
                // with it; for example, "zh" matches any name whose pinyin begins "zh". Neither
                // string is case-folded here.
                if (name.contains(filterStr) || mCharacterParser.getSelling(name).startsWith(filterStr)) {
                    filterDateList.add(sortModel);
                }
            }
            ivCancel.setVisibility(View.VISIBLE);
        }

        // In the empty-filter case this sorts mItems itself, because filterDateList is the same
        // object.
        Collections.sort(filterDateList, mPinyinComparator);
        mAdapter.notifyDataSetChanged(filterDateList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_title_back:
                finish();
                break;
            case R.id.iv_contact_cancle:
                // Clearing the text fires onTextChanged, which restores the full list through
                // filterData.
                etSearch.setText("");
                etSearch.clearFocus();
                ScreenUtils.closeEdit(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemContact item = mAdapter.getItem(position);
        Intent intent = new Intent();
        intent.putExtra(INTENT_NUMBER, item.number);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke re-filters the in-memory list; no new query is run.
        filterData(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * The clear button shows while the search box has focus; filterData also toggles it as the
     * text changes.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            ivCancel.setVisibility(View.VISIBLE);
        } else {
            ivCancel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // The letter is passed as a char. A result of -1 means no contact is in that section, so
        // the list stays where it is, but the letter overlay still shows.
        int position = mAdapter.getPositionForSection(s.charAt(0));
        if (position != -1) {
            lvContact.setSelection(position);
        }
        tvIndex.setVisibility(View.VISIBLE);
        tvIndex.setText(s.charAt(0) + "");
    }

    @Override
    public void onTouchingLetterStop() {
        // Hides the overlay once the finger leaves the side bar.
        tvIndex.setVisibility(View.GONE);
    }

    @SuppressLint("HandlerLeak")
    private class GetContactsDataHandler extends AsyncQueryHandler {
        public GetContactsDataHandler(ContentResolver cr) {
            super(cr);
        }

        // 查询联系人数据
        public void startQuery() {
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            // Column order matters: onQueryComplete reads index 0 as the name and index 1 as the
            // number. SORT_KEY_PRIMARY is fetched but not read.
            String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,};
            String selection = null;
            // The query uses token 0, no cookie, no selection and the default order. Each
            // phone-number row becomes one entry, so a contact with two numbers appears twice.
            super.startQuery(0, null, uri, projection, selection, null, null);
        }

        //查询结果处理
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // With a null or empty cursor the list is left as it was, so on first load the adapter
            // stays empty.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                mItems.clear();
                // Rows are visited by absolute position, from 0 to count minus 1.
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    ItemContact itemContact = new ItemContact();
                    itemContact.name = cursor.getString(0);
                    itemContact.number = cursor.getString(1);
                    makeSortKey(itemContact);
                    mItems.add(itemContact);
                }
                // 根据a-z进行排序
                Collections.sort(mItems, mPinyinComparator);
                mAdapter.notifyDataSetChanged(mItems);
            }
            super.onQueryComplete(token, cookie, cursor);
        }

        public void makeSortKey(ItemContact itemContact) {
            // 汉字转换成拼音
            itemContact.pinyin = mCharacterParser.getSelling(itemContact.name);
            // Takes the first pinyin character and upper-cases it; for example, pinyin "zhang"
            // gives "Z", while a pinyin starting with "3" gives "3", which falls to "#".
            String sortString = itemContact.pinyin.substring(0, 1).toUpperCase(Locale.getDefault());
            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                itemContact.sortKey = sortString;
            } else {
                itemContact.sortKey = "#";
            }
        }
    }

    /**
     * Sorts a key of "@" before all others and "#" after all others; entries with the same key are
     * ordered by pinyin.
     */
    public class PinyinComparator implements Comparator<ItemContact> {
        @Override
        public int compare(ItemContact o1, ItemContact o2) {
            if (o1.sortKey.equals(o2.sortKey)) {
                return o1.pinyin.compareTo(o2.pinyin);
            } else if (o1.sortKey.equals("@") || o2.sortKey.equals("#")) {
                return -1;
            } else if (o1.sortKey.equals("#") || o2.sortKey.equals("@")) {
                return 1;
            } else {
                // Two different letter keys are ordered by their full pinyin strings, not by the
                // key letters.
                return o1.pinyin.compareTo(o2.pinyin);
            }
        }
    }

}
