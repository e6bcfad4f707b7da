/*
 * Tests posting to a circle. The first test posts text plus a picture chosen in the photo picker,
 * then checks the upload request, the post request and the refreshed feed. A content provider
 * registered under the media authority serves one picture, and answerPosting sets replies for the
 * upload secret, the image upload and the post. The second test drives ServicePostMessage
 * directly: a text post started after a picture post is still sent, with no upload of its own.
 */
package com.drasavia.yunlehui.circles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.AppTest;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityCircleTopicList;
import com.drasavia.yunlehui.activity.ActivityCircleTopicPost;
import com.drasavia.yunlehui.service.ServicePostMessage;
import com.drasavia.yunlehui.utils.selectphotos.SelectPhotoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;

public class ActivityCircleTopicPostTest extends AppTest {
    /**
     * Path of the one picture Pictures reports. It must be set before the picker queries the
     * provider.
     */
    static String picture;

    /** The phone's picture store: one picture. */
    public static class Pictures extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns the same single row, whatever its arguments, with the _data column
         * holding the picture path.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{picture});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Writes a picture to the phone and returns its path. */
    private static String takePicture(Application app) throws Exception {
        // Writes a 40×30 JPEG to a fixed name in the app cache directory, so each call overwrites
        // the last picture.
        File file = new File(app.getCacheDir(), "run.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** The image host takes every picture as /c/1.jpg, and the server takes every post. */
    private void answerPosting() {
        server.answer("/app/upyun/get-secret", "{\"cn\":0,\"data\":{\"policy\":\"p\",\"signature\":\"s\",\"action\":\""
                + server.url() + "/upload\",\"domain\":\"http://img.example\"}}");
        // The upload answers /c/1.jpg for every picture.
        server.answer("/upload", "{\"code\":200,\"url\":\"/c/1.jpg\"}");
        server.answer("/app/community/circles/add-trends", "{\"cn\":0,\"data\":{\"trends\":{\"chatRoomId\":\"g1\"}}}");
    }

    @Test
    public void postsTextAndAPictureAndTheFeedShowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityCircleTopicListTest.setUpUserAndService(app);
        picture = takePicture(app);
        // Registering the provider under the media authority makes the picker's queries reach
        // Pictures.
        Robolectric.setupContentProvider(Pictures.class, "media");
        // Storage permission is granted before the picker opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The feed starts with no topics and no pinned topics.
        server.answer("/app/community/circles/get-trends-list", "{\"cn\":0,\"data\":{\"list\":[]}}");
        server.answer("/app/community/circles/top-list", "{\"cn\":0,\"data\":{\"list\":[]}}");
        answerPosting();

        ActivityCircleTopicList.redirectToActivity(app, "跑步圈", 7);
        ActivityCircleTopicList feed = Robolectric.buildActivity(ActivityCircleTopicList.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Waits until the feed's first list request has been answered.
        waitForRequest("/app/community/circles/get-trends-list");
        feed.findViewById(R.id.img_circle_list_add).performClick();
        ActivityCircleTopicPost post = Robolectric.buildActivity(ActivityCircleTopicPost.class,
                shadowOf(feed).getNextStartedActivity()).setup().get();
        ((EditText) post.findViewById(R.id.et_public_togic_content)).setText("晨跑打卡");

        GridView images = post.findViewById(R.id.gv_public_togic_images);
        // Clicking the first grid cell starts the picker for a result.
        images.performItemClick(images.getChildAt(0), 0, 0);
        Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
        SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class, pick).setup().get();
        GridView grid = picker.findViewById(R.id.widget_select_photo_grid);
        // Waits for the provider's one picture to appear in the picker's grid.
        waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.id_item_image).performClick();
        TextView done = picker.findViewById(R.id.widget_select_photo_done);
        // The done label counts the chosen pictures out of the limit shown.
        assertEquals("完成(1/9)", done.getText().toString());
        done.performClick();
        // The picker's result is delivered to the post screen as the answer to its request.
        shadowOf(post).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // The list answer is replaced so that the feed's reload after posting shows topic 103.
        server.answer("/app/community/circles/get-trends-list", "{\"cn\":0,\"data\":{\"list\":["
                + ActivityCircleTopicListTest.topic(103, 5, "晨跑打卡", 0) + "]}}");
        post.findViewById(R.id.lay_title_commit).performClick();
        // The post carries the text, circle 7, and the picture's full URL built from the domain
        // and the upload's url.
        Map<String, String> sent = waitForRequest("/app/community/circles/add-trends");
        assertEquals("晨跑打卡", sent.get("content"));
        assertEquals("7", sent.get("circlesId"));
        assertEquals("http://img.example/c/1.jpg", sent.get("images"));
        // One picture means exactly one upload.
        assertEquals(1, server.requests("/upload").size());
        ListView list = feed.findViewById(R.id.lv_circle_list_content);
        // The wait ends once the feed's first row shows the new topic's text.
        waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.tv_item_circle_content) != null
                && "晨跑打卡".equals(((TextView) list.getChildAt(0).findViewById(R.id.tv_item_circle_content)).getText().toString()));
    }

    @Test
    public void sendsATextPostQueuedBehindAPicturePost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityCircleTopicListTest.setUpUserAndService(app);
        answerPosting();
        // Both posts are started directly on a fresh service instance, with no screen involved.
        ServicePostMessage service = Robolectric.buildService(ServicePostMessage.class).create().get();
        service.startPost("晨跑打卡", Collections.singletonList(takePicture(app)), 7);
        // The text post is started right after the picture post, on the same instance.
        service.startPost("夜跑打卡", Collections.<String>emptyList(), 7);
        waitFor(() -> server.requests("/app/community/circles/add-trends").size() == 2);
        // waitForRequest returns the newest add-trends request, which is the text post. It has no
        // images field and needs no upload, so /upload still has only the picture's one request.
        Map<String, String> text = waitForRequest("/app/community/circles/add-trends");
        assertEquals("夜跑打卡", text.get("content"));
        assertEquals(null, text.get("images"));
        assertEquals(1, server.requests("/upload").size());
    }
}
