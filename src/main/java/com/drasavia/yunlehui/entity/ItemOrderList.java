/*
 * Serializable holder for an item's id, name, icon and its list of field definitions.
 */
package com.drasavia.yunlehui.entity;

import java.io.Serializable;
import java.util.List;

public class ItemOrderList implements Serializable {
    private static final long serialVersionUID = 8591071088251188396L;
    public int id;
    public String name;
    public String icon;

    public List<ItemOrderListFieled> fields;
}
