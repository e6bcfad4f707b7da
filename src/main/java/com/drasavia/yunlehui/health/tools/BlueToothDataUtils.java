package com.drasavia.yunlehui.health.tools;

import java.util.Calendar;

/**
 * 蓝牙设备（血压计、血糖仪、手环）的指令与数据转换
 */
public class BlueToothDataUtils {

    /**
     * 血压计/血糖仪：同步当前时间的指令
     * 格式：包头 包长 命令 年(后两位) 月 日 时 分 秒 校验和(前面各字节之和的低8位)
     *
     * @param head    包头，如 0x5A
     * @param length  包长，如 0x0A（10字节）
     * @param command 命令
     */
    public static byte[] getSystemDate(byte head, byte length, byte command) {
        Calendar c = Calendar.getInstance();
        byte[] data = new byte[]{head, length, command,
                (byte) (c.get(Calendar.YEAR) % 100),
                (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH),
                (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND), 0};
        int sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i] & 0xff;
        }
        data[data.length - 1] = (byte) sum;
        return data;
    }

    /**
     * 手环：设置日期的指令 0x08 年高位 年低位(年份-1900) 月 日
     */
    public static byte[] getExerciseDate() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR) - 1900;
        return new byte[]{0x08, (byte) (year / 256), (byte) (year % 256),
                (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH)};
    }

    /**
     * 手环：设置时间的指令 0x09 时 分 秒
     */
    public static byte[] getExerciseTime() {
        Calendar c = Calendar.getInstance();
        return new byte[]{0x09, (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    /**
     * 字节转无符号整数，低位在前
     */
    public static int byteArrayToInt(byte... src) {
        int value = 0;
        for (int i = 0; i < src.length; i++) {
            value |= (src[i] & 0xff) << (i * 8);
        }
        return value;
    }
}
