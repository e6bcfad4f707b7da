/*
 * Pulls the device name out of raw BLE advertising bytes. The bytes are a sequence of structures,
 * each made of a length byte, a type byte and then data, where the length counts the type byte
 * plus the data. A complete local name wins over a shortened one.
 */
package com.briverix.library.util;

import java.io.UnsupportedEncodingException;

/**
 * BLE广播数据解析
 */
public class Handler_Bluetooth {

    private static final int TYPE_SHORT_LOCAL_NAME = 0x08;
    private static final int TYPE_COMPLETE_LOCAL_NAME = 0x09;

    /**
     * 解析广播包（长度-类型-数据 的AD结构序列），取出设备名称
     */
    public static BleAdvertisedData parseAdertisedData(byte[] advertisedData) {
        String name = null;
        int i = 0;
        // Example: bytes {5, 0x09, 'A','b','c','d', 0}. At i=0 the length is 5, the type is
        // complete name, and the name is 4 bytes from offset 2, "Abcd". Then i becomes 6, which is
        // not below 6, so the loop ends.
        while (advertisedData != null && i < advertisedData.length - 1) {
            int length = advertisedData[i] & 0xff;
            // A zero length marks padding, and a length running past the array marks a truncated
            // structure; both stop parsing with whatever name was already found.
            if (length == 0 || i + length >= advertisedData.length) {
                break;
            }
            int type = advertisedData[i + 1] & 0xff;
            // A shortened name is used only if no name has been found yet, while a complete name
            // always replaces it.
            if (type == TYPE_COMPLETE_LOCAL_NAME || (type == TYPE_SHORT_LOCAL_NAME && name == null)) {
                try {
                    name = new String(advertisedData, i + 2, length - 1, "UTF-8").trim();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            i += length + 1;
        }
        // The name is null when there is no data or no name structure.
        return new BleAdvertisedData(name);
    }

    public static class BleAdvertisedData {
        private String name;

        BleAdvertisedData(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
