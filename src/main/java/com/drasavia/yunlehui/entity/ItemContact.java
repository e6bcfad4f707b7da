/*
 * Plain holder for one contact's name, number, pinyin and sort key.
 */
package com.drasavia.yunlehui.entity;

public class ItemContact {
    public String name;
    public String number;
    public String pinyin;
    public String sortKey;
}
