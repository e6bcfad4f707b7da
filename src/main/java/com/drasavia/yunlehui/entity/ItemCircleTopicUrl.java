/*
 * Serializable holder for a topic link's url, cover and title.
 */
package com.drasavia.yunlehui.entity;

import java.io.Serializable;

public class ItemCircleTopicUrl implements Serializable {
    private static final long serialVersionUID = -6471928768162312114L;
    public String url;
    public String cover;
    public String title;
}
