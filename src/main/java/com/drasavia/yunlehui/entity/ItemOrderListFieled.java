/*
 * Serializable description of one input field tied to an item by itemId, with int codes for field
 * type, input type, required, validation and multiple uploads, plus option, default, prompt and
 * regex strings; toString prints every field for logging.
 */
package com.drasavia.yunlehui.entity;

import java.io.Serializable;

public class ItemOrderListFieled implements Serializable {
    private static final long serialVersionUID = 34127201772761086L;
    public String field;
    public int itemId;
    public int fieldType;
    public int inputType;
    public int required;
    public int validation;
    public int validationType;
    public String optionValue;
    public String defaultValue;
    public String promptText;
    public int uploadMore;
    /**
     * Stored as given; nothing in this class applies the pattern.
     */
    public String validationRegAndroid;

    @Override
    public String toString() {
        return "ItemOrderListFieled [field=" + field + ", itemId=" + itemId + ", fieldType=" + fieldType
                + ", inputType=" + inputType + ", required=" + required + ", validation=" + validation
                + ", validationType=" + validationType + ", optionValue=" + optionValue + ", defaultValue="
                + defaultValue + ", promptText=" + promptText + ", uploadMore=" + uploadMore + ", validationRegAndroid="
                + validationRegAndroid + "]";
    }
}
