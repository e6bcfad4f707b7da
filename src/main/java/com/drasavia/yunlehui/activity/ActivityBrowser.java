/*
 * Opens a web page inside the app. Callers pack a URL, title, share flag, optional shop image URL
 * and page kind into Intent extras, and onCreate unpacks them and passes them to a FragmentBrowser
 * placed in the content container. All the static entry points funnel into the six-argument
 * redirectToActivity and differ only in share flag, image URL and page kind. The activity keeps
 * its fragment reference so that back key presses can be routed through it.
 */
package com.drasavia.yunlehui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.fragment.FragmentBrowser;

public class ActivityBrowser extends BaseActivity
{
    /**
     * Only the URL key is public; the other keys are private and are read back only by
     * initVariable.
     */
    public static final String INTENT_URL = "intent_url";
    private static final String INTENT_TITLE = "intent_title";
    private static final String INTENT_SHOW_SHARE = "intent_show_share";
    private static final String INTENT_SHOP_IMAGE_URL = "intent_shop_image_url";
    private static final String INTENT_PAGE_TYPE = "intent_is_nearby";

    private String mUrl;
    private String mTitle;
    private boolean mIsShowShare;
    private String mShopImageUrl;
    private PageType mPageType;

    private FragmentBrowser mFragment;

    public static void redirectToActivity(Context context, String url, String title){
        redirectToActivity(context, url, title, true, null, PageType.Normal);
    }

    public static void redirectToActivityWithShareImage(Context context, String url, String title, String imageUrl){
        redirectToActivity(context, url, title, true, imageUrl, PageType.Normal);
    }

    public static void redirectToActivityWithoutShare(Context context, String url, String title){
        redirectToActivity(context, url, title, false, null, PageType.Normal);
    }

    public static void redirectToActivityNearby(Context context, String url, String title, String imageUrl){
        redirectToActivity(context, url, title, true, imageUrl, PageType.Nearby);
    }

    public static void redirectToActivityYunStore(Context context, String url, String title){
        redirectToActivity(context, url, title, true, null, PageType.YunStore);
    }

    public static void redirectToActivity(Context context, String url, String title, boolean showShare, String imageUrl, PageType pageType){
        Intent intent = new Intent(context, ActivityBrowser.class);
        intent.putExtra(INTENT_URL, url);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_SHOW_SHARE, showShare);
        intent.putExtra(INTENT_SHOP_IMAGE_URL, imageUrl);
        intent.putExtra(INTENT_PAGE_TYPE, pageType);
        // NEW_TASK lets callers start this screen from a Context that is not an Activity, which
        // Android would otherwise reject.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Enum values are Serializable, so a PageType travels in the Intent as a Serializable extra
     * and comes back through getSerializableExtra.
     */
    public enum PageType{Normal, Nearby, YunStore}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        initVariable();
        initView();
    }

    private void initVariable(){
        mUrl = getIntent().getStringExtra(INTENT_URL);
        mTitle = getIntent().getStringExtra(INTENT_TITLE);
        // If the Intent carries no share flag, sharing is shown.
        mIsShowShare = getIntent().getBooleanExtra(INTENT_SHOW_SHARE, true);
        // When sharing is off, the image URL is never read and stays null, whatever the caller
        // passed.
        if (mIsShowShare) {
            mShopImageUrl = getIntent().getStringExtra(INTENT_SHOP_IMAGE_URL);
        }
        mPageType = (PageType) getIntent().getSerializableExtra(INTENT_PAGE_TYPE);
    }

    private void initView(){
        // Any value other than Nearby or YunStore maps to the fragment's Normal kind, including
        // null from an Intent without the page-type extra.
        FragmentBrowser.PageType pageType = FragmentBrowser.PageType.Normal;
        if (mPageType == PageType.Nearby) {
            pageType = FragmentBrowser.PageType.Nearby;
        } else if (mPageType == PageType.YunStore) {
            pageType = FragmentBrowser.PageType.YunStore;
        }
        // After recreation the fragment manager restores the earlier fragment into the container;
        // reusing it here avoids adding a second browser on top of it.
        if (getSupportFragmentManager().findFragmentById(R.id.lay_browser_content) instanceof FragmentBrowser) {
            mFragment = (FragmentBrowser) getSupportFragmentManager().findFragmentById(R.id.lay_browser_content);
            return;
        }
        mFragment = FragmentBrowser.getFragment(mUrl, mTitle, mIsShowShare, mShopImageUrl, pageType);
        getSupportFragmentManager().beginTransaction().add(R.id.lay_browser_content, mFragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets the first chance to handle the back key
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mFragment != null) {
            // If the fragment reports that it handled back, the key is consumed; otherwise the
            // default Activity handling runs.
            return mFragment.onBackButtonClick() || super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
