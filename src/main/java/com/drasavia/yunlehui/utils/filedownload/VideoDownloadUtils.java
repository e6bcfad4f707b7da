/*
 * Runs video downloads one at a time on the FileDownloader library, using a singleton that holds
 * the active task and an ordered list of waiting tasks. addTaskToQueue starts a task at once when
 * nothing is active and otherwise appends it, recording every added task through
 * DownloadTasksDBUtils. Each task carries the shared TaskFinishListener, whose callback clears the
 * active task and starts the head of the list. Pause, delete and stop remove tasks from the list
 * or pause the active one, and they rely on that finish callback to move to the next task.
 * bindService forwards the download service's connect and disconnect events to one caller-supplied
 * DownloadConnectListener.
 */
package com.drasavia.yunlehui.utils.filedownload;

import android.os.Environment;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadConnectListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 文件下载工具类，为保证下载执行顺序，当一个下载任务进行时若有新任务，则把新任务放在列表尾部，当前任务完成后，再执行任务列表的头部
 */

public class VideoDownloadUtils {
    /**
     * Created lazily by the first getInstance call.
     */
    private static VideoDownloadUtils instance;
    //等待下载队列，等待下载任务放在这里
    private List<BaseDownloadTask> mDownloadQueue = new ArrayList<>();
    //正在下载的任务
    private BaseDownloadTask mCurrentTask;


    /**
     * Replaced on each bindService call and set to null by unBindService.
     */
    private FileDownloadConnectListener mConnectListener;
    /**
     * A single instance is attached to every added task, so any task that finishes advances the
     * queue.
     */
    private BaseDownloadTask.FinishListener mTaskFinishListener = new TaskFinishListener();
    /**
     * Only the last caller of bindService receives connection events.
     */
    private DownloadConnectListener mConnectCallBack;
    private DownloadTasksDBUtils mDAO;

    //单例
    private VideoDownloadUtils() {
        mDAO = new DownloadTasksDBUtils();
        // Created here but registered with the downloader only in bindService.
        mConnectListener = new DownloadServiceConnectingListener();
    }

    //单例
    public static VideoDownloadUtils getInstance() {
        if (instance == null) {
            instance = new VideoDownloadUtils();
        }

        return instance;
    }

    /**
     * Returns null when external storage is not mounted; otherwise returns the storage root
     * followed by yunlehui/video.
     */
    public static String getDownloadDirPath() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            /** 没有sdcard**/
            return null;
        }
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "yunlehui" + File.separator + "video";
    }

    /**
     * 通知service 开始连接
     *
     * @param callBack 连接成功后回调
     */
    public void bindService(DownloadConnectListener callBack) {
        mConnectCallBack = callBack;
        // Removing the previous listener before adding the new one keeps repeated bindService
        // calls from producing duplicate connection callbacks.
        FileDownloader.getImpl().bindService();
        if (mConnectListener != null) {
            //移除监听，若已添加过该Listener实例，避免重复添加
            FileDownloader.getImpl().removeServiceConnectListener(mConnectListener);
        }
        mConnectListener = new DownloadServiceConnectingListener();
        FileDownloader.getImpl().addServiceConnectListener(mConnectListener);
    }

    /***
     * 解绑视频服务
     */
    public void unBindService() {
        // Leaves mConnectListener null, so a later bindService skips the removal and registers a
        // fresh listener.
        FileDownloader.getImpl().removeServiceConnectListener(mConnectListener);
        mConnectListener = null;
    }

    /**
     * 把下载任务添加到队列中
     *
     * @param task 下载任务
     */
    public void addTaskToQueue(BaseDownloadTask task, String info) {
        // The listener is attached before start so that this task's end also pulls the next
        // waiting task.
        task.addFinishListener(mTaskFinishListener);
        if (mCurrentTask == null) {
            mCurrentTask = task;
            task.start();
        } else {
            mDownloadQueue.add(task);
        }
        // The record is written whether the task started at once or was queued.
        mDAO.addTask(task.getUrl(), task.getPath(), info);
    }

    /**
     * 停止该下载任务
     *
     * @param task 下载任务
     */
    public void pauseTask(BaseDownloadTask task) {
        //如果在列表中，则删除
        if (mDownloadQueue.contains(task)){
            // Removal goes by object equality, so a different task object for the same path stays
            // in the list.
            mDownloadQueue.remove(task);
        }

        // Compares by reference, whereas isDownloading compares file paths.
        if (task == mCurrentTask) {
            task.pause();
        }
    }

    /**
     * 停止所有下载任务
     */
    public void stopAllTasks() {
        //清空列表
        if (mDownloadQueue.size() > 0) {
            // The list is emptied first, so any finish callback fired by the pause below has
            // nothing to start.
            mDownloadQueue.clear();
        }
        //暂停所有任务
        if (mCurrentTask != null) {
            // Cleared before pauseAll, so TaskFinishListener sees no active task and does not
            // advance.
            mCurrentTask = null;
            FileDownloader.getImpl().pauseAll();
        }
    }

    /**
     * 判断指定的下载任务是否在队列中
     *
     * @param task 下载任务
     * @return 该下载任务是否在队列中
     */
    public boolean isInDownloadQueue(BaseDownloadTask task) {
        if (task == null) {
            return false;
        }
        for (BaseDownloadTask item :
                mDownloadQueue) {
            // Matching is by file path, so a newly built task for an already queued path counts as
            // queued.
            if (item.getPath().equals(task.getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断指定的下载任务是否正在下载
     *
     * @param task 下载任务
     * @return 是否正在下载
     */
    public boolean isDownloading(BaseDownloadTask task) {
        return task != null && mCurrentTask != null && mCurrentTask.getPath().equals(task.getPath());
    }

    /**
     * 删除该任务
     *
     * @param task 下载的任务
     */
    public void deleteTask(BaseDownloadTask task) {
        //暂停该任务
        if (isDownloading(task)) {
            //暂停时 TaskFinishListener 开始队列中下一个
            mCurrentTask.pause();
        } else if (isInDownloadQueue(task)) {
            //如果在队列中，则删除
            Iterator<BaseDownloadTask> iterator = mDownloadQueue.iterator();
            while (iterator.hasNext()) {
                BaseDownloadTask item = iterator.next();
                if (item.getPath().equals(task.getPath())) {
                    // Removing through the iterator avoids a concurrent-modification failure, and
                    // every entry with that path is removed, not only the first.
                    iterator.remove();
                }
            }
        }
        //删除本次下载文件
        final File file = new File(task.getPath());
        // The file is deleted whether or not the task was found; a failed delete is only logged.
        if (file.delete()) {
            Log.i("FileDownload", "delete file success");
        } else {
            Log.i("FileDownload", "delete file fail");
        }
        // The stored record is removed by URL and path even when no queued or active task matched.
        mDAO.deleteTask(task.getUrl(), task.getPath());
    }


    /**
     * 下载服务连接状态回调
     */
    public interface DownloadConnectListener {
        void connected();

        void disconnected();
    }

    /**
     * 对service的连接监听
     */
    private class DownloadServiceConnectingListener extends FileDownloadConnectListener {

        @Override
        public void connected() {
            // Events that arrive before any bindService call are dropped.
            if (mConnectCallBack != null) {
                mConnectCallBack.connected();
            }
        }

        @Override
        public void disconnected() {
            if (mConnectCallBack != null) {
                mConnectCallBack.disconnected();
            }
        }
    }

    /***
     * 下载结束或者失败的回调
     */
    private class TaskFinishListener implements BaseDownloadTask.FinishListener {

        @Override
        public void over(BaseDownloadTask task) {
            Log.i("FileDownload", "TaskFinishListener");
            //确定当前任务是在下载
            if (mCurrentTask != null) {
                // The finished task is not compared with mCurrentTask; any finish callback while a
                // task is active moves the queue on.
                mCurrentTask = null;
                if (mDownloadQueue.size() > 0) {
                    // With waiting tasks [A, B], A becomes active, the list becomes [B], and A
                    // starts.
                    mCurrentTask = mDownloadQueue.get(0);
                    mDownloadQueue.remove(mCurrentTask);

                    mCurrentTask.start();
                }
            }
        }
    }

    /***
     * 判断该视频是否已在下载缓存中
     * @param videoUrl 视频地址
     * @return 已存在的相同地址的下载任务，没有则返回null
     */
    public BaseDownloadTask getExistTaskBySameUrl(String videoUrl){
        // The active task is checked first, then the list in order; the first URL match wins, and
        // null means no task has that URL.
        if (mCurrentTask != null && mCurrentTask.getUrl().equals(videoUrl)){
            return mCurrentTask;
        }else{
            for (BaseDownloadTask task : mDownloadQueue){
                if (task != null && task.getUrl().equals(videoUrl)){
                    return task;
                }
            }
        }
        return null;
    }
}
