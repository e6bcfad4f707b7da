/*
 * Serializable holder pairing a name with a public, mutable checked flag.
 */
package com.drasavia.yunlehui.entity;

import java.io.Serializable;

/**
 * @ClassName: ItemOrderSelect
 */
public class ItemOrderSelect implements Serializable {

    private static final long serialVersionUID = 6888632254956384773L;

    public String name;

    /**
     * Defaults to false until set.
     */
    public boolean isChecked;
}
