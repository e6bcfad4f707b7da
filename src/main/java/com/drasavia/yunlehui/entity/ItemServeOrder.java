/*
 * Plain holder linking a service entry to its order form and merchant ids, with no parsing logic
 * of its own.
 */
package com.drasavia.yunlehui.entity;

public class ItemServeOrder {

    public int id;

    /** 服务title */
    public String title;

    /** 服务 icon */
    public String image;

    public String status;

    public ItemOrderForm orderForm;

    public int merchantId;

    public int merchantServiceId;

}
