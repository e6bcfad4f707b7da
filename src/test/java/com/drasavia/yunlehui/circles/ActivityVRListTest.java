/*
 * Walks the VR video flow in one test. The list loads categories, then the videos of a category,
 * into a grid. Tapping a cell opens the detail, which loads the video by id. Its collect button
 * adds a favourite and its film button starts the VR player. Back on the list, the collection link
 * opens the favourites screen, which must request origin movie and show one cell.
 */
package com.drasavia.yunlehui.circles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityVRDetail;
import com.drasavia.yunlehui.activity.ActivityVRList;
import com.drasavia.yunlehui.activity.ActivityVrCollectedList;
import com.twirling.player.activity.SimpleVrVideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ActivityVRListTest extends AppTest {
    /**
     * One video object is reused as the list item, as the detail payload, and as the only
     * favourite, so every screen sees id 21 and the same url.
     */
    private static final String VIDEO = "{\"id\":21,\"type\":1,\"title\":\"样板间\",\"cover\":\"\",\"videoUrl\":\"http://v.example/1.mp4\",\"isRecommend\":1,\"isFavorite\":0}";

    @Test
    public void listsOpensFavouritesAndPlays() {
        server.answer("/app/merchant/service/VrCategory/get-some", "{\"cn\":0,\"data\":{\"list\":[{\"id\":11,\"name\":\"全景\"}]}}");
        server.answer("/app/merchant/service/vrVideo/get-some", "{\"cn\":0,\"data\":{\"list\":[" + VIDEO + "]}}");
        // The detail reply carries the video as an object under list, not an array, together with
        // an empty relate array.
        server.answer("/app/merchant/service/vrVideo/get-one", "{\"cn\":0,\"data\":{\"list\":" + VIDEO + ",\"relate\":[]}}");
        server.answer("/app/users/addFavorites", "{\"cn\":0,\"message\":\"收藏成功\"}");
        server.answer("/app/merchant/service/vrVideo/getFavorites", "{\"cn\":0,\"data\":{\"list\":[" + VIDEO + "]}}");
        Application app = RuntimeEnvironment.getApplication();
        ActivityVRList.redirectToActivity(app, "VR看房", 3, 4);
        ActivityVRList list = Robolectric.buildActivity(ActivityVRList.class, shadowOf(app).getNextStartedActivity()).setup().get();
        GridView grid = list.findViewById(R.id.gv_vr_list);
        waitFor(() -> grid.getChildCount() == 1);
        // The category stubbed above has id 11, and the video list request asks for that category.
        assertEquals("11", server.requests("/app/merchant/service/vrVideo/get-some").get(0).fields.get("category"));

        // The tapped cell's id 21 is what the detail screen must request from get-one.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ActivityVRDetail detail = Robolectric.buildActivity(ActivityVRDetail.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("21", waitForRequest("/app/merchant/service/vrVideo/get-one").get("id"));
        assertEquals("样板间", ((TextView) detail.findViewById(R.id.tv_vr_detail_title)).getText().toString());
        // Collecting sends the shown video's id as originId.
        detail.findViewById(R.id.iv_vr_detail_collect).performClick();
        assertEquals("21", waitForRequest("/app/users/addFavorites").get("originId"));
        detail.findViewById(R.id.iv_vr_detail_top_film).performClick();
        // The player is started with the video url itself as the VideoItem string extra.
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(SimpleVrVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://v.example/1.mp4", play.getStringExtra("VideoItem"));

        // The collection link lives on the list screen, so the favourites Intent comes from the
        // list's shadow.
        list.findViewById(R.id.tv_title_my_collection).performClick();
        ActivityVrCollectedList collected = Robolectric.buildActivity(ActivityVrCollectedList.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("movie", waitForRequest("/app/merchant/service/vrVideo/getFavorites").get("origin"));
        GridView favourites = collected.findViewById(R.id.gv_vr_list);
        waitFor(() -> favourites.getChildCount() == 1);
    }
}
