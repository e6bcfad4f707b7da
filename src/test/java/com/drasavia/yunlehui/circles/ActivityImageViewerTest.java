/*
 * Opens the image grid with three pictures hosted on the test server and taps the second cell. The
 * viewer built from the Intent the grid started must then show a one-based position over the
 * total. Paging to the last item updates that label too.
 */
package com.drasavia.yunlehui.circles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityImageGridViewer;
import com.drasavia.yunlehui.activity.ActivityImageViewer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class ActivityImageViewerTest extends AppTest {

    @Test
    public void gridOpensTheViewerAtTheTappedPictureAndPages() {
        Application app = RuntimeEnvironment.getApplication();
        // The three urls and the title travel in the Intent; only the title and the cell count are
        // checked on the grid itself.
        ActivityImageGridViewer.redirectToActivity(app, Arrays.asList(server.url() + "/1.jpg", server.url() + "/2.jpg", server.url() + "/3.jpg"), "商家相册");
        ActivityImageGridViewer grid = Robolectric.buildActivity(ActivityImageGridViewer.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("商家相册", ((TextView) grid.findViewById(R.id.tv_title)).getText().toString());
        RecyclerView rv = grid.findViewById(R.id.rv_images);
        // All three cells must be bound before the tap, because child 1 has to exist.
        waitFor(() -> rv.getChildCount() == 3);

        // Tapping index 1 opens the viewer at that picture, shown one-based as 2/3.
        rv.getChildAt(1).performClick();
        Intent started = shadowOf(grid).getNextStartedActivity();
        ActivityImageViewer viewer = Robolectric.buildActivity(ActivityImageViewer.class, started).setup().get();
        TextView index = viewer.findViewById(R.id.tv_image_viewer_index);
        assertEquals("2/3", index.getText().toString());
        ((ViewPager) viewer.findViewById(R.id.vp_image_viewer)).setCurrentItem(2);
        assertEquals("3/3", index.getText().toString());
    }
}
