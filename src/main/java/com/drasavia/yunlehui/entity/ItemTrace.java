package com.drasavia.yunlehui.entity;

/**
 * @ClassName: ItemTrace
 */
public class ItemTrace {

    /** eg 1小时10分钟 */
    public String totalTime;

    /** 总路程 */
    public int totalDistance;

}
