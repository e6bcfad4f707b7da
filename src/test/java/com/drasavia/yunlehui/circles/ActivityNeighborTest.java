/*
 * Opens the neighbour screen through its redirect helper and waits for exactly three rows. This
 * test stubs no endpoint, yet the second row must carry the name 大西瓜.
 */
package com.drasavia.yunlehui.circles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityNeighbor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ActivityNeighborTest extends AppTest {

    @Test
    public void opensWithItsList() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityNeighbor.redirectToActivity(app);
        ActivityNeighbor activity = Robolectric.buildActivity(ActivityNeighbor.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = activity.findViewById(R.id.lv_neighbor_content);
        // Exactly three children are required, not just at least three.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("大西瓜", ((TextView) list.getChildAt(1).findViewById(R.id.tv_item_neighbor_name)).getText().toString());
    }
}
