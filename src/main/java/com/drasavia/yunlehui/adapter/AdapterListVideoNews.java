/*
 * Adapter for a list with two kinds of rows: video rows (item type 1 or 2) with download controls,
 * and news rows with only an image, title and text. Lists are replaced or appended through the two
 * public notifyDataSetChanged variants. These attach a FileDownloader task to each video item and
 * work out its DownloadStatus from the download queue, the target file and the downloader's byte
 * counts. getView turns that status into the row's look, and clicks and download callbacks change
 * the status on the item and re-render. Images for the bound positions are recorded during binding
 * so loadImages can fetch them later.
 */
package com.drasavia.yunlehui.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemLoadImage;
import com.drasavia.yunlehui.entity.ItemVRList;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.StorageUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.utils.filedownload.DownloadStatus;
import com.drasavia.yunlehui.utils.filedownload.VideoDownloadUtils;
import com.drasavia.yunlehui.utils.volleyimagecache.MD5Utils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows hold no download state of their own. Every render reads it back from the ItemVRList objects
 * in mItems, and the click listeners and the download listener change those objects.
 */
public class AdapterListVideoNews extends BaseAdapter {
    /**
     * View type ids returned by getItemViewType. They must stay 0 and 1, because getViewTypeCount
     * reports 2 and ListView needs every id to be below that count.
     */
    private final int TYPE_VIDEO = 0;
    private final int TYPE_NEWS = 1;

    private Activity mActivity;
    private RequestQueue mQueue;
    private View.OnClickListener mOnVideoStatusClick;
    private View.OnClickListener mOnVideoDeleteClick;
    private ItemLoadImage.OnLoadImagesListener mLoadImageListener;
    private FileDownloadListener mVideoDownloadListener;
    /**
     * Backing data. getItem, the position tags on clicked views and getView's position all index
     * into this list.
     */
    private List<ItemVRList> mItems;
    /**
     * Image request for each bound position, filled in getView and read by loadImages. Binding the
     * same position again replaces the earlier entry.
     */
    private SparseArray<ItemLoadImage> mLoadImages;

    /**
     * One spinner view shared by every row's download area. A view can have only one parent, so it
     * is moved into whichever row is rendering a downloading item, and at most one row shows it at
     * a time.
     */
    private ImageView ivDownloading;
    private ObjectAnimator mAnimator;

    /**
     * Second shared spinner, placed at the front of the play button area of the downloading row.
     */
    private ImageView ivButtonDownloading;
    private ObjectAnimator mButtonAnimator;

    public AdapterListVideoNews(Activity activity, RequestQueue queue, ItemLoadImage.OnLoadImagesListener imageListener) {
        this.mActivity = activity;
        this.mQueue = queue;
        this.mLoadImageListener = imageListener;
        // Each listener is created once and reused by every row. The row stores its position in
        // the clicked view's tag so the listener can find the item.
        mOnVideoStatusClick = new OnVideoStatusClickListener();
        mOnVideoDeleteClick = new OnVideoDeleteClickListener();
        mVideoDownloadListener = new VideoDownLoadListener();
        mItems = new ArrayList<>();
        mLoadImages = new SparseArray<>();
        //设置下载中的旋转ImageView
        ivDownloading = new ImageView(mActivity);
        ivDownloading.setImageResource(R.drawable.ic_video_item_downloading);
        // One full turn every 1500 ms at constant speed. It restarts forever until cancel is
        // called when the spinner leaves a row.
        mAnimator = ObjectAnimator.ofFloat(ivDownloading, "rotation", 0f, 360f).setDuration(1500);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setRepeatMode(ObjectAnimator.RESTART);
        mAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        //设置播放按钮的旋转ImageView
        ivButtonDownloading = new ImageView(mActivity);
        ivButtonDownloading.setImageResource(R.drawable.ic_video_item_button_downloading);
        mButtonAnimator = ObjectAnimator.ofFloat(ivButtonDownloading, "rotation", 0f, 360f).setDuration(1500);
        mButtonAnimator.setInterpolator(new LinearInterpolator());
        mButtonAnimator.setRepeatMode(ObjectAnimator.RESTART);
        mButtonAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemVRList getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Types 1 and 2 both count as video; any other value gets the news layout.
        return getItem(position).type == 1 || getItem(position).type == 2 ? TYPE_VIDEO : TYPE_NEWS;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id refers to whatever item sits at that position
        // after the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // ListView only hands back a convertView of the same view type, so a holder built for the
        // video layout is never reused for a news row.
        if (convertView == null) {
            holder = new Holder();
            if (getItemViewType(position) == TYPE_VIDEO) {
                convertView = View.inflate(mActivity, R.layout.item_list_video_video_type, null);
            } else {
                convertView = View.inflate(mActivity, R.layout.item_list_video_news_type, null);
            }
            // The lookups run once per inflated view and are cached in the holder. News rows only
            // use iv, tvTitle and tvContent below.
            holder.iv = (ImageView) convertView.findViewById(R.id.iv_item_video);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_item_video_title);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_item_video_content);
            holder.layButton = (LinearLayout) convertView.findViewById(R.id.lay_item_video_button);
            holder.ivButtonDownload = convertView.findViewById(R.id.iv_item_video_button_download);
            holder.ivButtonDownloaded=convertView.findViewById(R.id.iv_item_video_button_downloaded);
            holder.layImage = convertView.findViewById(R.id.lay_item_video_image);
            holder.tvLength = (TextView) convertView.findViewById(R.id.tv_item_video_length);
            holder.layDownload = (LinearLayout) convertView.findViewById(R.id.lay_item_video_download);
            holder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_item_video_download_status);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_item_video_download_status);
            holder.layPause = convertView.findViewById(R.id.iv_item_video_download_pause);
            holder.layDelete = convertView.findViewById(R.id.iv_item_video_download_delete);
            holder.pbDownload = (ProgressBar) convertView.findViewById(R.id.pb_item_video_download);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ItemVRList item = getItem(position);
        holder.tvTitle.setText(item.title);
        holder.tvContent.setText(item.content);
        if (getItemViewType(position) == TYPE_VIDEO) {
            // Shows whatever is already cached right away, and records the request so loadImages
            // can fetch the real image later.
            VolleyUtils.loadImageFromCache(item.image, holder.iv, R.drawable.default_img);
            mLoadImages.append(position, new ItemLoadImage(item.image, holder.iv, R.drawable.default_img));
            ViewGroup.LayoutParams lp = holder.layImage.getLayoutParams();
            // The image box keeps a 16:9 ratio across the screen width minus 50dp. For example, a
            // 1080px screen at density 3 gives (1080 - 150) * 9 / 16 = 523px.
            lp.height = (ScreenUtils.getScreenWidth(mActivity) - ScreenUtils.dip2px(mActivity, 50)) * 9 / 16;
            holder.layImage.setLayoutParams(lp);
            // The tag carries the position for OnVideoStatusClickListener.
            holder.iv.setTag(position);
            holder.iv.setOnClickListener(mOnVideoStatusClick);
            holder.tvLength.setText(item.videoLength);
            //更新ItemVRList的下载状态
            updateItemStatus(item);
            //判断下载是否改变
            if (item.downloadTask != null) {
                // Byte counts are read from FileDownloader by task id and copied only when total
                // is positive. This way a zero total does not wipe bytes recorded earlier by the
                // progress callback.
                long soFar = FileDownloader.getImpl().getSoFar(item.downloadTask.getId());
                long total = FileDownloader.getImpl().getTotal(item.downloadTask.getId());
                if (total > 0) {
                    item.downloadSoFar = soFar;
                    item.downloadTotal = total;
                }
            }
            // Not downloaded: remove the shared spinners if this row holds them, then show the
            // plain download icon with the advertised size.
            if (item.downloadStatus == DownloadStatus.notExist) {
                if (holder.layButton.getChildAt(0) == ivButtonDownloading) {
                    holder.layButton.removeViewAt(0);
                    mButtonAnimator.cancel();
                }
                holder.ivButtonDownload.setVisibility(View.VISIBLE);
                holder.ivButtonDownloaded.setVisibility(View.GONE);

                if (holder.layDownload.getChildAt(0) == ivDownloading) {
                    holder.layDownload.removeViewAt(0);
                    holder.ivStatus.setVisibility(View.VISIBLE);
                    mAnimator.cancel();
                }
                holder.ivStatus.setImageResource(R.drawable.ic_video_item_download);
                holder.tvStatus.setText(String.format("下载观看 %s", item.videoSize));
                holder.pbDownload.setVisibility(View.GONE);
                holder.pbDownload.setProgress(0);
                holder.layPause.setVisibility(View.GONE);
                holder.layDelete.setVisibility(View.GONE);
            } else if (item.downloadStatus == DownloadStatus.downloading) {
                //启动播放按钮的旋转动画
                if (holder.layButton.getChildAt(0) != ivButtonDownloading) {
                    if (ivButtonDownloading.getParent() != null) {
                        ((LinearLayout)ivButtonDownloading.getParent()).removeViewAt(0);
                    }
                    holder.layButton.addView(ivButtonDownloading, 0);
                    // Borrows the hidden button's layout params so the spinner fills the same
                    // slot.
                    ivButtonDownloading.setLayoutParams(holder.ivButtonDownload.getLayoutParams());
                    mButtonAnimator.start();
                }
                holder.ivButtonDownload.setVisibility(View.GONE);
                holder.ivButtonDownloaded.setVisibility(View.GONE);
                //启动ProgressBar下载中的旋转动画
                if (holder.layDownload.getChildAt(0) != ivDownloading) {
                    holder.ivStatus.setVisibility(View.GONE);
                    if (ivDownloading.getParent() != null) {
                        ((LinearLayout)ivDownloading.getParent()).removeViewAt(0);
                    }
                    holder.layDownload.addView(ivDownloading, 0);
                    ivDownloading.setLayoutParams(holder.ivStatus.getLayoutParams());
                    mAnimator.start();
                }
                //部分视频没有size数据,一开始不显示此数据
                if ((TextUtils.isEmpty(item.videoSize) && item.downloadTotal == 0) || item.downloadTask.getStatus() == FileDownloadStatus.pending) {
                    holder.tvStatus.setText("下载中 初始化");
                } else {
                    // Bytes become whole megabytes by integer division: 12,582,912 of 52,428,800
                    // bytes gives "下载中 12/50M". With no byte total, the item's own size text is
                    // shown instead.
                    holder.tvStatus.setText(String.format("下载中 %s/%s", item.downloadSoFar / (1024 * 1024), item.downloadTotal == 0 ? item.videoSize : item.downloadTotal / (1024 * 1024) + "M"));
                }
                holder.pbDownload.setVisibility(View.VISIBLE);
                // The percentage is soFar divided by one hundredth of total. A total under 100
                // would make that divisor zero, so it shows 0. Example: a total of 50,000,000
                // gives 500,000 bytes per percent, so 12,500,000 bytes shows 25.
                if (item.downloadTotal < 100) {
                    holder.pbDownload.setProgress(0);
                } else {
                    holder.pbDownload.setProgress((int) (item.downloadSoFar / (item.downloadTotal / 100)));
                }
                holder.layPause.setVisibility(View.VISIBLE);
                holder.layDelete.setVisibility(View.VISIBLE);
            } else if (item.downloadStatus == DownloadStatus.pausing) {
                if (holder.layButton.getChildAt(0) == ivButtonDownloading) {
                    holder.layButton.removeViewAt(0);
                    mButtonAnimator.cancel();
                }
                holder.ivButtonDownload.setVisibility(View.VISIBLE);
                holder.ivButtonDownloaded.setVisibility(View.GONE);

                if (holder.layDownload.getChildAt(0) == ivDownloading) {
                    holder.layDownload.removeViewAt(0);
                    mAnimator.cancel();
                }
                holder.ivStatus.setImageResource(R.drawable.ic_video_item_download);
                holder.tvStatus.setText(String.format("点击继续 %s/%s", item.downloadSoFar / (1024 * 1024), item.downloadTotal == 0 ? item.videoSize : item.downloadTotal / (1024 * 1024) + "M"));
                holder.pbDownload.setVisibility(View.VISIBLE);
                if (item.downloadTotal < 100) {
                    holder.pbDownload.setProgress(0);
                } else {
                    holder.pbDownload.setProgress((int) (item.downloadSoFar / (item.downloadTotal / 100)));
                }
                holder.layPause.setVisibility(View.GONE);
                holder.layDelete.setVisibility(View.VISIBLE);
            } else if (item.downloadStatus == DownloadStatus.exist) {
                if (holder.layButton.getChildAt(0) == ivButtonDownloading) {
                    holder.layButton.removeViewAt(0);
                    mButtonAnimator.cancel();
                }
                holder.ivButtonDownload.setVisibility(View.GONE);
                holder.ivButtonDownloaded.setVisibility(View.VISIBLE);

                if (holder.layDownload.getChildAt(0) == ivDownloading) {
                    holder.layDownload.removeViewAt(0);
                    holder.ivStatus.setVisibility(View.VISIBLE);
                    mAnimator.cancel();
                    mButtonAnimator.cancel();
                }
                holder.ivStatus.setImageResource(R.drawable.ic_video_item_play);
                holder.tvStatus.setText("点击观看");
                holder.pbDownload.setVisibility(View.GONE);
                holder.layPause.setVisibility(View.GONE);
                holder.layDelete.setVisibility(View.VISIBLE);
            } else if (item.downloadStatus == DownloadStatus.wait) {
                //启动播放按钮的旋转动画
                if (holder.layButton.getChildAt(0) != ivButtonDownloading && ivButtonDownloading.getParent() == null) {
                    holder.layButton.addView(ivButtonDownloading, 0);
                    ivButtonDownloading.setLayoutParams(holder.ivButtonDownload.getLayoutParams());
                    mButtonAnimator.start();
                }
                holder.ivButtonDownload.setVisibility(holder.layButton.getChildAt(0) == ivButtonDownloading ? View.GONE : View.VISIBLE);
                holder.ivButtonDownloaded.setVisibility(View.GONE);
                if (holder.layDownload.getChildAt(0) == ivDownloading) {
                    holder.layDownload.removeViewAt(0);
                    holder.ivStatus.setVisibility(View.VISIBLE);
                    mAnimator.cancel();
                    mButtonAnimator.cancel();
                }
                holder.ivStatus.setImageResource(R.drawable.ic_video_item_wait);
                if (TextUtils.isEmpty(item.videoSize) && item.downloadTotal == 0) {
                    holder.tvStatus.setText("等待下载");
                } else {
                    holder.tvStatus.setText(String.format("等待下载 %s/%s", item.downloadSoFar / (1024 * 1024), item.downloadTotal == 0 ? item.videoSize : item.downloadTotal / (1024 * 1024) + "M"));
                }
                holder.pbDownload.setVisibility(View.VISIBLE);
                if (item.downloadTotal < 100) {
                    holder.pbDownload.setProgress(0);
                } else {
                    holder.pbDownload.setProgress((int) (item.downloadSoFar / (item.downloadTotal / 100)));
                }
                holder.layPause.setVisibility(View.VISIBLE);
                holder.layDelete.setVisibility(View.VISIBLE);
            }
            // The delete view and the download area both carry the position, and the download area
            // shares the status listener with the image.
            holder.layDelete.setTag(position);
            holder.layDelete.setOnClickListener(mOnVideoDeleteClick);
            holder.layDownload.setTag(position);
            holder.layDownload.setOnClickListener(mOnVideoStatusClick);
            //设置高度
            holder.iv.getLayoutParams().height = (int) ((ScreenUtils.getScreenWidth(mActivity) - ScreenUtils.dip2px(mActivity, 50)) * 0.56);
            // An empty description collapses so the row does not keep a blank text line.
            if (TextUtils.isEmpty(item.content)) {
                holder.tvContent.setVisibility(View.GONE);
            } else {
                holder.tvContent.setVisibility(View.VISIBLE);
            }
        } else if (getItemViewType(position) == TYPE_NEWS) {
            // News rows only get their thumbnail, with a different placeholder.
            VolleyUtils.loadImageFromCache(item.image, holder.iv, R.drawable.default_pic);
            mLoadImages.append(position, new ItemLoadImage(item.image, holder.iv, R.drawable.default_pic));
        }
        return convertView;
    }

    /**
     * Views found once per inflated row; the download-related ids are used only by video rows.
     */
    static class Holder {
        ImageView iv;
        TextView tvTitle;
        TextView tvContent;
        LinearLayout layButton;
        View ivButtonDownload;
        View ivButtonDownloaded;
        View layImage;
        TextView tvLength;
        ImageView ivStatus;
        TextView tvStatus;
        View layDelete;
        View layPause;
        LinearLayout layDownload;
        ProgressBar pbDownload;
    }

    /**
     * 视频状态点击监听器
     */
    class OnVideoStatusClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Without a download directory there is nowhere to write, so nothing else is checked.
            if (VideoDownloadUtils.getDownloadDirPath()==null) {
                ToastUtils.show("下载视频需要sdcard的支持");
            }else{
                int position = (int) v.getTag();
                final ItemVRList item = getItem(position);
                if (item.downloadStatus == DownloadStatus.notExist) {
                    // Refuses to queue when StorageUtils reports fewer than 200*1024*1024
                    // available. It then requires a connection, and off Wi-Fi it asks for
                    // confirmation before queueing.
                    if (StorageUtils.getAvailableBlocks() < 200 * 1024 * 1024){
                        ToastUtils.show("存储空间不足，请清理后重试");
                    } else if (!NetWorkUtils.isNetworkConnected(mActivity)) {
                        ToastUtils.show("无法连接网络，请检查网络后重试");
                    } else if (!NetWorkUtils.isWifiConnected(mActivity)) {
                        DialogUtils.createConfirmDialogWithTitle(mActivity, "土豪请留步", "非WIFI环境下载会消耗流量", "算了", "继续下载", new DialogUtils.OnDialogButtonClickListener() {
                            @Override
                            public void onConfirm() {
                                // Queued items are marked wait; the progress callback later
                                // switches them to downloading.
                                VideoDownloadUtils.getInstance().addTaskToQueue(item.downloadTask, item.title);
                                item.downloadStatus=DownloadStatus.wait;
                            }

                            @Override
                            public void onCancel() {
                            }
                        }).show();
                    } else {
                        VideoDownloadUtils.getInstance().addTaskToQueue(item.downloadTask, item.title);
                        item.downloadStatus=DownloadStatus.wait;
                    }
                } else if (item.downloadStatus == DownloadStatus.downloading) {
                    // After pausing, the item gets a task again, reusing any existing task for the
                    // same URL, so the next click has one to queue.
                    VideoDownloadUtils.getInstance().pauseTask(item.downloadTask);
                    item.downloadStatus=DownloadStatus.pausing;
                    createDownloadTask(item);
                } else if (item.downloadStatus == DownloadStatus.pausing) {
                    if (StorageUtils.getAvailableBlocks() < 200 * 1024 * 1024){
                        ToastUtils.show("存储空间不足，请清理后重试");
                    } else if (!NetWorkUtils.isNetworkConnected(mActivity)) {
                        ToastUtils.show("无法连接网络，请检查网络后重试");
                    } else if (!NetWorkUtils.isWifiConnected(mActivity)) {
                        DialogUtils.createConfirmDialogWithTitle(mActivity, "土豪请留步", "非WIFI环境下载会消耗流量", "算了", "继续下载", new DialogUtils.OnDialogButtonClickListener() {
                            @Override
                            public void onConfirm() {
                                VideoDownloadUtils.getInstance().addTaskToQueue(item.downloadTask, item.title);
                                item.downloadStatus=DownloadStatus.wait;
                            }

                            @Override
                            public void onCancel() {

                            }
                        }).show();
                    } else {
                        VideoDownloadUtils.getInstance().addTaskToQueue(item.downloadTask, item.title);
                        item.downloadStatus=DownloadStatus.wait;
                    }
                } else if (item.downloadStatus == DownloadStatus.exist) {
                } else if (item.downloadStatus == DownloadStatus.wait) {
                    // Taking an item out of the queue: its status falls back to pausing if a
                    // partial file is on disk, otherwise to notExist.
                    VideoDownloadUtils.getInstance().pauseTask(item.downloadTask);
                    if (new File(getItemPath(item)).exists()) {
                        item.downloadStatus = DownloadStatus.pausing;
                    } else {
                        item.downloadStatus = DownloadStatus.notExist;
                    }
                    createDownloadTask(item);
                }
                // Calls the base refresh directly, skipping this class's override, so a click does
                // not trigger the image-loading callback.
                AdapterListVideoNews.super.notifyDataSetChanged();
            }
        }
    }

    /**
     * 视频下载任务删除监听器
     */
    class OnVideoDeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The position comes from the tag set in getView.
            final int position = (int) v.getTag();
            final ItemVRList item = getItem(position);
            // Confirmation is asked only when some bytes were downloaded; an untouched task is
            // removed without asking.
            if (item.downloadSoFar != 0) {
                //提示是否确认删除视频
                DialogUtils.createConfirmDialogWithTitle(mActivity, "删除下载任务", "删除任务将同时删除已经下载的文件，继续删除？", new DialogUtils.OnDialogButtonClickListener() {
                    @Override
                    public void onConfirm() {
                        deleteTask(item);
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show();
            } else {
                //直接删除任务，不用提示
                deleteTask(item);
            }
        }
    }

    /**
     * 视频下载监听器
     */
    class VideoDownLoadListener extends FileDownloadListener {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Pending only logs; the row shows the initialising label from the task's own status
            // instead.
            Log.i("FileDownload", "pending");
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Log.i("FileDownload", "progress");
            // Items are matched by URL, not by task object, so every item with that video URL is
            // updated, even one whose task was recreated.
            for (final ItemVRList item : mItems) {
                if (task.getUrl().equals(item.videoUrl)) {
                    item.downloadStatus = DownloadStatus.downloading;
                    // Raw byte counts from the callback; getView turns them into megabytes and a
                    // percentage.
                    item.downloadSoFar=soFarBytes;
                    item.downloadTotal=totalBytes;
                }
            }
            // Refresh without triggering the image-loading callback.
            AdapterListVideoNews.super.notifyDataSetChanged();
        }

        @Override
        protected void blockComplete(BaseDownloadTask task) {
            Log.i("FileDownload", "blockComplete");
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            Log.i("FileDownload", "completed");
            for (final ItemVRList item : mItems) {
                if (task.getUrl().equals(item.videoUrl)) {
                    // Completion marks the item as exist, so getView shows the play state.
                    item.downloadStatus = DownloadStatus.exist;
                }
            }
            AdapterListVideoNews.super.notifyDataSetChanged();
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Log.i("FileDownload", "paused");
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            Log.i("FileDownload", "error");
            for (final ItemVRList item : mItems) {
                if (task.getUrl().equals(item.videoUrl)) {
                    // On error the item is marked paused and its task is paused and replaced, so
                    // the user can resume with a fresh task writing to the same path.
                    item.downloadStatus = DownloadStatus.pausing;
                    VideoDownloadUtils.getInstance().pauseTask(task);
                    createDownloadTask(item);
                }
            }
            AdapterListVideoNews.super.notifyDataSetChanged();
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            Log.i("FileDownload", "warn ");
            for (final ItemVRList item : mItems) {
                if (task.getUrl().equals(item.videoUrl)) {
                    // A warning is treated as already downloaded and marks the item exist.
                    item.downloadStatus = DownloadStatus.exist;
                }
            }
            AdapterListVideoNews.super.notifyDataSetChanged();
        }
    }

    /**
     * 为各个任务设置下载任务
     */
    private void createDownloadTask(ItemVRList item) {
        // Without a download directory no task is made, and downloadTask keeps its old value,
        // which may be null.
        if (VideoDownloadUtils.getDownloadDirPath()!=null) {
            // Reusing a task for the same URL keeps the queue and the adapter pointing at one task
            // object. Otherwise a new task writes to the URL-derived path, retries once
            // automatically and reports to the shared listener.
            item.downloadTask = VideoDownloadUtils.getInstance().getExistTaskBySameUrl(item.videoUrl);
            if (item.downloadTask == null) {
                //第一次创建Task
                item.downloadTask = FileDownloader.getImpl().create(item.videoUrl)
                        .setPath(getItemPath(item))
                        .setAutoRetryTimes(1)
                        .setListener(mVideoDownloadListener);
            }
        }
    }

    /**
     * 更新ItemVRList的下载状态
     */
    private void updateItemStatus(ItemVRList item) {
        // Checks in order: running, then queued, then the file on disk decides.
        if (VideoDownloadUtils.getDownloadDirPath()!=null && item.downloadTask != null) {
            if (VideoDownloadUtils.getInstance().isDownloading(item.downloadTask)) {
                item.downloadStatus = DownloadStatus.downloading;
            } else if (VideoDownloadUtils.getInstance().isInDownloadQueue(item.downloadTask)) {
                item.downloadStatus = DownloadStatus.wait;
            } else {
                File videoFile = new File(getItemPath(item));
                if (videoFile.exists()) {
                    long soFar = FileDownloader.getImpl().getSoFar(item.downloadTask.getId());
                    long total = FileDownloader.getImpl().getTotal(item.downloadTask.getId());
                    // Equality is checked first, so the product test only sees unequal counts
                    // where exactly one is zero. For example, soFar 0 with total 5,000,000 gives
                    // notExist. Any other mismatch counts as a partial download.
                    if (soFar == total) {
                        item.downloadStatus = DownloadStatus.exist;
                    } else if (soFar * total == 0) {
                        item.downloadStatus = DownloadStatus.notExist;
                    } else {
                        item.downloadStatus = DownloadStatus.pausing;
                    }
                } else {
                    item.downloadStatus = DownloadStatus.notExist;
                }
            }
        }
    }

    private String getItemPath(ItemVRList item) {
        // The file name is the MD5 of the URL, so the same URL maps to the same file for every
        // item and across runs. This is what lets updateItemStatus find earlier downloads.
        return VideoDownloadUtils.getDownloadDirPath() + File.separator + MD5Utils.md5(item.videoUrl) + ".mp4";
    }

    /**
     * 删除单个视频的下载任务
     */
    private void deleteTask(ItemVRList item) {
        // Resets the item to not downloaded with zero bytes, then gives it a task again so the
        // next click can start over.
        VideoDownloadUtils.getInstance().deleteTask(item.downloadTask);
        item.downloadStatus = DownloadStatus.notExist;
        item.downloadSoFar = 0;
        createDownloadTask(item);
        AdapterListVideoNews.super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // The public refresh also asks the owner to load images; internal listeners call super
        // directly to avoid that.
        super.notifyDataSetChanged();
        mLoadImageListener.onLoadImage();
    }

    /**
     * 替换列表数据，并为视频项设置下载任务和状态
     */
    public void notifyDataSetChanged(List<ItemVRList> items) {
        // Replacing drops the old items. Tasks already attached to incoming items are kept, and
        // status is recomputed for every video item.
        mItems.clear();
        mItems.addAll(items);
        for (ItemVRList item : mItems) {
            if (item.type == 1 || item.type == 2) {
                if (item.downloadTask == null) {
                    createDownloadTask(item);
                }
                updateItemStatus(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 供外部调用，追加列表
     */
    public void notifyDataSetChangedMore(List<ItemVRList> items) {
        mItems.addAll(items);
        if (items.size() > 0) {
            // Only the newly appended tail is prepared: 20 existing items plus 10 new gives
            // subList(20, 30). The size check skips an empty append.
            for (ItemVRList item : mItems.subList(mItems.size() - items.size(), mItems.size())) {
                if (item.type == 1 || item.type == 2) {
                    if (item.downloadTask == null) {
                        createDownloadTask(item);
                    }
                    updateItemStatus(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 根据显示的itemPosition加载指定position的图片
     *
     * @param startItemPosition:正在显示的第一个item的位置
     * @param endItemPosition:正在显示的最后一个Item的位置
     */
    public void loadImages(int startItemPosition, int endItemPosition) {
        // Both ends are inclusive. Positions that were never bound have no entry and are skipped.
        for (int i = startItemPosition; i <= endItemPosition; i++) {
            ItemLoadImage itemImage = mLoadImages.get(i);
            if (itemImage != null) {
                // Each recorded position is loaded through the shared request queue into the view
                // it was bound to.
                VolleyUtils.loadImage(mQueue, itemImage.url, itemImage.iv, itemImage.defaultRes,true,null);
            }
        }
    }
}
