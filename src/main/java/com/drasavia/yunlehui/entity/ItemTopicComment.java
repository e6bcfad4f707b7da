/*
 * Plain data holder for one topic comment: author id, name, text and publish time.
 */
package com.drasavia.yunlehui.entity;

public class ItemTopicComment {

    public int id;
    public int userId;
    public String userName;
    public String content; // eg. 跑的好快啊
    public int publishTime;

}
