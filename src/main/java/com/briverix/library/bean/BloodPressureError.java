/*
 * Wraps an error code byte reported by a blood pressure measurement and maps codes 1 to 7 to fixed
 * Chinese descriptions.
 */
package com.briverix.library.bean;

public class BloodPressureError {

    private byte error;

    public BloodPressureError(byte error) {
        this.error = error;
    }

    public byte getResult() {
        return error;
    }

    /**
     * Any code outside 1 to 7, including 0 and negative bytes, returns null, so callers must
     * handle a missing message; for example, a code of 3 yields the no-valid-pulse text.
     */
    public String getMessage() {
        String returnStr = null;
        switch (error) {
            case 1:
                returnStr = "7S 内打气不上 30mmHg";
                break;
            case 2:
                returnStr = "气袋压力超过 295mmHg 超压保护";
                break;
            case 3:
                returnStr = "测量不到有效的脉搏";
                break;
            case 4:
                returnStr = "干预过多（测量中移动、说话等）";
                break;
            case 5:
                returnStr = "测量结果数值有误";
                break;
            case 6:
                returnStr = "电池低电压";
                break;
            case 7:
                returnStr = "EEPROM 有误";
                break;
            default:
                break;
        }
        return returnStr;
    }
}
