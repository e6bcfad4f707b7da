/*
 * Lets the user pick up to a maximum number of images from the device's media store, newest first,
 * and returns the chosen full paths to the caller. redirectToActivity starts it for a result,
 * passing the already-selected paths and the maximum. onCreate queries the images, strips their
 * shared parent folder, and gives the relative names, the folder and mSelected to the grid
 * adapter. The adapter's photoClick callback refreshes the count on the done button, and pressing
 * done returns mSelected with RESULT_OK.
 */
package com.drasavia.yunlehui.utils.selectphotos;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.utils.selectphotos.adapter.GirdItemAdapter;

import java.util.ArrayList;

/**
 * 选择图片：列出手机里的图片（新的在前），最多选 max 张，完成后以 "intent_images" 返回所选图片的路径
 */
public class SelectPhotoActivity extends Activity implements View.OnClickListener, GirdItemAdapter.OnPhotoSelectedListener {
    /**
     * One key serves both the incoming preselected paths and the returned result paths.
     */
    public static final String INTENT_IMAGES = "intent_images";
    private static final String INTENT_MAX = "intent_max";
    /**
     * Limit used when no max is passed or the extra is missing.
     */
    private static final int DEFAULT_MAX = 9;

    private TextView tvBack;
    private TextView tvDone;

    private ArrayList<String> mImages;
    private ArrayList<String> mSelected;
    private int mMax;
    private GirdItemAdapter mAdapter;

    public static void redirectToActivity(Activity from, ArrayList<String> selected, int requestCode) {
        redirectToActivity(from, selected, DEFAULT_MAX, requestCode);
    }

    /**
     * @param selected 已选的图片路径
     * @param max      最多选几张
     */
    public static void redirectToActivity(Activity from, ArrayList<String> selected, int max, int requestCode) {
        Intent intent = new Intent(from, SelectPhotoActivity.class);
        intent.putStringArrayListExtra(INTENT_IMAGES, selected);
        intent.putExtra(INTENT_MAX, max);
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_select_photo);

        ArrayList<String> selected = getIntent().getStringArrayListExtra(INTENT_IMAGES);
        // The copy keeps the caller's list unchanged while the user picks. A missing extra starts
        // with nothing selected.
        mSelected = selected == null ? new ArrayList<String>() : new ArrayList<>(selected);
        mMax = getIntent().getIntExtra(INTENT_MAX, DEFAULT_MAX);
        mImages = queryImages();

        tvBack = (TextView) findViewById(R.id.widget_select_photo_back);
        tvDone = (TextView) findViewById(R.id.widget_select_photo_done);
        GridView gvImages = (GridView) findViewById(R.id.widget_select_photo_grid);
        // The empty-state view shows only when the media store returned no images.
        findViewById(R.id.widget_select_photo_empty).setVisibility(mImages.isEmpty() ? View.VISIBLE : View.GONE);

        // 图片按它们共同的上级目录给出：目录 + "/" + 相对路径即完整路径
        String dirPath = commonDir(mImages);
        ArrayList<String> names = new ArrayList<>();
        for (String path : mImages) {
            names.add(path.substring(dirPath.length() + 1));
        }
        mAdapter = new GirdItemAdapter(this, names, dirPath, mMax, mSelected);
        mAdapter.setOnPhotoSelectedListener(this);
        gvImages.setAdapter(mAdapter);
        tvBack.setOnClickListener(this);
        tvDone.setOnClickListener(this);
        refreshDone();
    }

    /** 手机里的全部图片路径，按修改时间倒序 */
    private ArrayList<String> queryImages() {
        ArrayList<String> images = new ArrayList<>();
        // Only the DATA column (the file path) is read, sorted by DATE_MODIFIED descending.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // query can return null; in that case the list stays empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                images.add(cursor.getString(0));
            }
            cursor.close();
        }
        return images;
    }

    /** 全部图片共同的上级目录 */
    private static String commonDir(ArrayList<String> paths) {
        if (paths.isEmpty()) {
            return "";
        }
        // Starts from the first path's folder and relies on each path containing a slash.
        String dir = paths.get(0).substring(0, paths.get(0).lastIndexOf('/'));
        for (String path : paths) {
            // Trims the last segment until this path starts with dir plus a slash. For example,
            // /a/b/1.jpg then /a/c/2.jpg moves dir from /a/b to /a. For absolute paths, it stops
            // at the empty string at worst.
            while (!path.startsWith(dir + "/")) {
                dir = dir.substring(0, dir.lastIndexOf('/'));
            }
        }
        return dir;
    }

    private void refreshDone() {
        // The format string takes the selected count and the maximum as its arguments.
        tvDone.setText(getString(R.string.widget_select_photo_done, mSelected.size(), mMax));
    }

    @Override
    public void photoClick(ArrayList<String> selectedImages) {
        refreshDone();
    }

    @Override
    public void takePhoto() {
        // 网格里只有图片格，没有拍照格
    }

    @Override
    public void onClick(View v) {
        // Done returns the selected paths. Back finishes without setResult, so the caller receives
        // RESULT_CANCELED.
        if (v == tvDone) {
            Intent data = new Intent();
            data.putStringArrayListExtra(INTENT_IMAGES, mSelected);
            setResult(RESULT_OK, data);
            finish();
        } else if (v == tvBack) {
            finish();
        }
    }
}
