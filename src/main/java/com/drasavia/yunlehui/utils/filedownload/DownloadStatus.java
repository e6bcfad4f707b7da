/*
 * Lists the states a download can be in, including paused and waiting.
 */
package com.drasavia.yunlehui.utils.filedownload;

public enum  DownloadStatus {
    notExist,
    downloading,
    pausing, //暂停下载视频
    exist,
    wait
}
