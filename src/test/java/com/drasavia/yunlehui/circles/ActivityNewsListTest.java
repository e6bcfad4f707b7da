/*
 * Covers the news list, whose recommended items fill a banner in the list header and whose news
 * items fill the rows. The test sets the service id, then opens a plain row in the browser. It
 * then opens a banner page in ActivityNewsDetail, whose WebView must load that item's url.
 */
package com.drasavia.yunlehui.circles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.ActivityNewsDetail;
import com.drasavia.yunlehui.activity.ActivityNewsList;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class ActivityNewsListTest extends AppTest {

    @Test
    public void listsNewsUnderABannerAndOpensThem() {
        // recommendList feeds the banner and newsData feeds the rows; each reply holds one item
        // with its own url.
        server.answer("/app/merchant/service/news/get-list", "{\"cn\":0,\"data\":{"
                + "\"recommendList\":[{\"id\":51,\"url\":\"http://n.example/51\",\"image\":\"\",\"title\":\"社区新闻\"}],"
                + "\"newsData\":[{\"id\":52,\"title\":\"停水通知\",\"catgroup\":\"公告\",\"type\":0,\"url\":\"http://n.example/52\"}]}}");
        Application app = RuntimeEnvironment.getApplication();
        // Of the two ids, 4 is the one sent as merchantServiceId.
        ActivityNewsList.redirectToActivity(app, "社区资讯", 3, 4);
        ActivityNewsList news = Robolectric.buildActivity(ActivityNewsList.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("4", waitForRequest("/app/merchant/service/news/get-list").get("merchantServiceId"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the list shows after its 1.5 s refresh
        ListView list = news.findViewById(R.id.lv_news);
        // The banner is a header view, so child 0 is the header and the first news row is child 1.
        waitFor(() -> list.getHeaderViewsCount() == 1 && list.getChildCount() > 2);
        assertEquals("停水通知", ((TextView) list.getChildAt(1).findViewById(R.id.tv_news_item_title)).getText().toString());

        // Position 1 counts the header, so it selects the first newsData item and opens its url in
        // ActivityBrowser.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent browser = shadowOf(news).getNextStartedActivity();
        assertEquals(ActivityBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://n.example/52", browser.getStringExtra(ActivityBrowser.INTENT_URL));

        ViewGroup banner = list.getChildAt(0).findViewById(R.id.vp_news_list_banner);
        // Finds the banner page tagged with Integer 0, the first recommended item. If no child
        // carries that tag, nothing is clicked and no detail screen is started below.
        for (int i = 0; i < banner.getChildCount(); i++) {
            View page = banner.getChildAt(i);
            if (Integer.valueOf(0).equals(page.getTag())) {
                page.performClick();
                break;
            }
        }
        ActivityNewsDetail detail = Robolectric.buildActivity(ActivityNewsDetail.class, shadowOf(news).getNextStartedActivity()).setup().get();
        assertEquals("http://n.example/51", ((WebView) detail.findViewById(R.id.wv_news_detail)).getUrl());
    }
}
