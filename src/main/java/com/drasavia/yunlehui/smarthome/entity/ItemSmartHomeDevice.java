/*
 * Turns the text replies of a smart-home gateway into lists of ItemSmartHomeDevice rows, and holds
 * the fields of one such row. parserSmartHomeAllDeviceResData splits a per-room reply into one
 * segment per device type. It hands each segment to parserSmartHomeDeviceResponseData, which
 * splits it into records, picks a field layout through isStatusDevice or isSwitchDevice, fills the
 * fields and asks parserDeviceIcon for drawables. Room lists go through
 * parserSmartHomeRoomResData, and single notifications through parserSingleDeviceState. All
 * parsers are static and share no state; bad numbers or too few fields throw out of them uncaught.
 */
package com.drasavia.yunlehui.smarthome.entity;

import android.text.TextUtils;

import com.drasavia.yunlehui.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One list row. Which fields get filled depends on the parser and the device type; unfilled ones
 * keep Java defaults of null or 0.
 */
public class ItemSmartHomeDevice implements Serializable {
    /**
     * Row layout set by the parsers: Status for VOC, PM25, TEMP and HUM readings, Switch for
     * on/off devices, AC for air conditioners; room rows leave it null.
     */
    public ItemType itemType;
    /**
     * For a TEMPHUM record this holds TEMP or HUM, never TEMPHUM, because each such record is
     * split into two rows.
     */
    public DeviceType deviceType;
    public int deviceId;
    public String deviceName;
    public int devicesRoomId;
    /**
     * Mapped from the raw state digit by getDeviceState; null when the digit is not 0, 1 or 2, and
     * always null on status and room rows.
     */
    public DeviceState deviceState;
    /**
     * Raw state integer, filled only for AIRCONDITION rows from field 4; other switch rows keep 0
     * here and carry their state only in deviceState.
     */
    public int state;
    /**
     * This and the next three settings come from fields 5 to 9 of an AIRCONDITION record; their
     * values are stored as received.
     */
    public int tempvalue;
    public int controlmode;
    public int winmode;
    public int winddir;
    public int Winddirauto;
    /**
     * Field 3 of an AIRCONDITION record, parsed before the state field.
     */
    public int learn;
    /**
     * Drawable ids set by parserDeviceIcon: this one for the default (off) look and the next for
     * the on look; both stay 0 for types the icon switch does not list.
     */
    public int deviceDefaultImgRes;
    public int deviceOnImgRes;
    /**
     * Reading values for status rows: VOC and PM25 take fields 3, 4 and 5, while TEMPHUM
     * interleaves temperature and humidity over fields 3 to 8.
     */
    public int realValue, targetValue, waveValue;
    //room
    public int RoomID;
    public String RoomName;

    //TEMP,VOC,PM25
    public enum ItemType {
        Status,
        StatusPlaceHolder,
        Switch,
        AC,
    }

    /**
     * Constant names must match the type text in GET{type}RES: replies exactly, because the
     * parsers build prefixes with name() and resolve type text with valueOf.
     */
    public enum DeviceType {
        //switch
        LAMP,//lamp on/off. 电灯
        SWITCH,//switch on/off.开关
        CURTION,//curtion on/off.窗帘
        AIRCONDITION,//air condition on.空调
        FRESHAIR,//freshair on/off.新风
        VENTILATION,//ventilation on/off.通风
        HUMDEV,//Humidifier on/Off.加湿器
        TAP,//tap on/off.水龙头
        VOC,
        PM25,
        TEMPHUM,
        TEMP,
        HUM,
        ALARM,//Arming.布防撤防
        HEAT,//Heating.地暖 (调节设定)
        FOUNTAIN,//fountain on/off.喷泉
        /**
         * Counted as a status type, but its records are skipped by the device parser.
         */
        ROOM,//rooms
        /**
         * This type and ALARM, FOUNTAIN, SUNLIGHT, DOOR, SCENE, DEVICEALL, TEMP and HUM pass
         * neither type check, so parserSmartHomeDeviceResponseData returns an empty list for them.
         */
        INFRARED,
        SUNLIGHT,
        DOOR,
        SCENE,//scene
        DEVICEALL
    }

    /**
     * Only CLOSE, OPEN and PAUSE are produced by the parsers here; STATE_FIXED and
     * STATE_ENABLE_DELETE are not assigned in this class.
     */
    public enum DeviceState {
        STATE_CLOSE,
        STATE_OPEN,
        STATE_PAUSE,
        STATE_FIXED,
        STATE_ENABLE_DELETE,
    }

    /**
     * parser the data that got  from /SMARTHOMEREQ:(GETROOMREQ:...)
     */
    public static List<ItemSmartHomeDevice> parserSmartHomeRoomResData(String sendReqData) {
        // Input that is null, empty or lacks this prefix gives an empty list.
        String allDeviceDataPrefix = "GETROOMRES:";
        List<ItemSmartHomeDevice> itemSmartHomeDevices = new ArrayList<>();
        if (!TextUtils.isEmpty(sendReqData) && sendReqData.startsWith(allDeviceDataPrefix)) {
            // Removing the prefix, then the first and last character, leaves records joined by ),(
            // so the split gives one string per room: (1,A,x,0),(3,B,x,0) becomes
            // 1,A,x,0),(3,B,x,0 and then 1,A,x,0 and 3,B,x,0.
            String repDataRemovePrefix = sendReqData.replace(allDeviceDataPrefix, "");
            //as (1,客厅,x,0),(3,客房,x,0),(4,玄关1,x,0),
            String[] deviceDataArray = repDataRemovePrefix.substring(1, repDataRemovePrefix.length() - 1).split("\\),\\(");
            for (int i = 0; i < deviceDataArray.length; i++) {
                ItemSmartHomeDevice itemSmartHomeRoom = new ItemSmartHomeDevice();
                // Only field 0, parsed as an int, and field 1 are read; a record with fewer than
                // two fields or a non-numeric id throws out of the method.
                String[] eachDeviceDataArray = deviceDataArray[i].split(",");
                int deviceId = Integer.parseInt(eachDeviceDataArray[0]);
                String deviceName = eachDeviceDataArray[1];
                // Room rows use RoomID and RoomName, not deviceId and deviceName.
                itemSmartHomeRoom.RoomID = deviceId;
                itemSmartHomeRoom.RoomName = deviceName;
                itemSmartHomeDevices.add(itemSmartHomeRoom);
            }
        }

        return itemSmartHomeDevices;
    }

    /**
     * parser the GET{type}RES: response of one device type into device items
     */
    public static List<ItemSmartHomeDevice> parserSmartHomeDeviceResponseData(DeviceType deviceType, String notifyResponseData) {
        // The expected prefix is built from the enum name, e.g. GETLAMPRES: for LAMP, so the
        // caller must pass the type the data belongs to.
        String repDataPrefix = String.format("GET%sRES:", deviceType.name());
        List<ItemSmartHomeDevice> itemSmartHomeDevices = new ArrayList<>();
        // A reply that is exactly the bare prefix means no devices and gives an empty list, as do
        // null and empty input.
        if (!TextUtils.isEmpty(notifyResponseData) && !repDataPrefix.equals(notifyResponseData)) {
            String repDataRemovePrefix = notifyResponseData.replace(repDataPrefix, "");
            if (repDataRemovePrefix != null) {
                // Drops the outer parentheses and splits on ),( to get one comma-separated record
                // per device.
                String[] deviceDataArray = repDataRemovePrefix.substring(1, repDataRemovePrefix.length() - 1).split("\\),\\(");
                // VOC data is re-split another way: every ( is removed, the text is split on ),
                // and the ) is cut from the last piece, so (1,A,...),(2,B,...) gives 1,A,... and
                // 2,B,... .
                if (repDataPrefix.equals("GETVOCRES:")) {
                    Pattern pattern = Pattern.compile("\\),");
                    deviceDataArray = pattern.split(repDataRemovePrefix.replace("(", ""));
                    deviceDataArray[deviceDataArray.length - 1] = deviceDataArray[deviceDataArray.length - 1].replace(")", "");
                }
                for (int i = 0; i < deviceDataArray.length; i++) {
                    String eachDeviceData = deviceDataArray[i];
                    if (eachDeviceData != null) {
                        String[] eachDeviceDataArray = eachDeviceData.split(",");
                        //该设置的id状态报告
                        if (isStatusDevice(deviceType)) {
                            // Fields 0 to 2 are parsed for every status type before the switch, so
                            // even the skipped ROOM records need numeric id and room fields.
                            int deviceId = Integer.parseInt(eachDeviceDataArray[0]);
                            String deviceName = eachDeviceDataArray[1];
                            int devicesRoomId = Integer.parseInt(eachDeviceDataArray[2]);
                            switch (deviceType) {
                                case ROOM:
                                    // Room records produce no rows here.
                                    continue;
                                case VOC:
                                case PM25:
                                    //1,客厅,1,170,14,30,27,0
                                    ItemSmartHomeDevice itemSmartHomeDevice = new ItemSmartHomeDevice();
                                    itemSmartHomeDevice.itemType = ItemType.Status;
                                    itemSmartHomeDevice.deviceType = deviceType;
                                    itemSmartHomeDevice.deviceId = deviceId;
                                    itemSmartHomeDevice.deviceName = deviceName;
                                    itemSmartHomeDevice.devicesRoomId = devicesRoomId;
                                    // Fields 3, 4 and 5 feed real, target and wave values; the
                                    // record 1,A,1,170,14,30,27,0 gives 170, 14 and 30.
                                    itemSmartHomeDevice.realValue = Integer.parseInt(eachDeviceDataArray[3]);
                                    itemSmartHomeDevice.targetValue = Integer.parseInt(eachDeviceDataArray[4]);
                                    itemSmartHomeDevice.waveValue = Integer.parseInt(eachDeviceDataArray[5]);
                                    parserDeviceIcon(deviceType, itemSmartHomeDevice);
                                    itemSmartHomeDevices.add(itemSmartHomeDevice);
                                    continue;
                                case TEMPHUM:
                                    //1,沙发,1,20,30,0,18,0,50,0,-1,无数据
                                    ItemSmartHomeDevice itemSmartHomeDeviceTemp = new ItemSmartHomeDevice();
                                    // One TEMPHUM record yields two rows sharing id, name and
                                    // room: temperature from fields 3, 5, 7 and humidity from 4,
                                    // 6, 8. For 1,A,1,20,30,0,18,0,50 that is temperature 20, 0, 0
                                    // and humidity 30, 18, 50.
                                    int tempRealValue = Integer.parseInt(eachDeviceDataArray[3]);
                                    int tempTargetValue = Integer.parseInt(eachDeviceDataArray[5]);
                                    int tempWaveValue = Integer.parseInt(eachDeviceDataArray[7]);
                                    itemSmartHomeDeviceTemp.itemType = ItemType.Status;
                                    itemSmartHomeDeviceTemp.deviceType = DeviceType.TEMP;
                                    itemSmartHomeDeviceTemp.deviceId = deviceId;
                                    itemSmartHomeDeviceTemp.deviceName = deviceName;
                                    itemSmartHomeDeviceTemp.devicesRoomId = devicesRoomId;
                                    itemSmartHomeDeviceTemp.realValue = tempRealValue;
                                    itemSmartHomeDeviceTemp.targetValue = tempTargetValue;
                                    itemSmartHomeDeviceTemp.waveValue = tempWaveValue;
                                    // Icons are looked up by TEMP and HUM, since TEMPHUM has no
                                    // icon case.
                                    parserDeviceIcon(DeviceType.TEMP, itemSmartHomeDeviceTemp);
                                    itemSmartHomeDevices.add(itemSmartHomeDeviceTemp);

                                    ItemSmartHomeDevice itemSmartHomeDeviceHum = new ItemSmartHomeDevice();
                                    int humRealValue = Integer.parseInt(eachDeviceDataArray[4]);
                                    int humTargetValue = Integer.parseInt(eachDeviceDataArray[6]);
                                    int humBaveValue = Integer.parseInt(eachDeviceDataArray[8]);
                                    itemSmartHomeDeviceHum.itemType = ItemType.Status;
                                    itemSmartHomeDeviceHum.deviceType = DeviceType.HUM;
                                    itemSmartHomeDeviceHum.deviceId = deviceId;
                                    itemSmartHomeDeviceHum.deviceName = deviceName;
                                    itemSmartHomeDeviceHum.devicesRoomId = devicesRoomId;
                                    itemSmartHomeDeviceHum.realValue = humRealValue;
                                    itemSmartHomeDeviceHum.targetValue = humTargetValue;
                                    itemSmartHomeDeviceHum.waveValue = humBaveValue;
                                    parserDeviceIcon(DeviceType.HUM, itemSmartHomeDeviceHum);
                                    // TEMPHUM is the last case, so control leaves the switch
                                    // without a continue.
                                    itemSmartHomeDevices.add(itemSmartHomeDeviceHum);
                            }
                            //该可以开关的id状态报告
                        } else if (isSwitchDevice(deviceType)) {
                            // The two branches below together cover the same nine types
                            // isSwitchDevice accepts, so each switch record reaches one of them.
                            ItemSmartHomeDevice itemSmartHomeDevice = new ItemSmartHomeDevice();
                            itemSmartHomeDevice.deviceType = deviceType;
                            if (deviceType == DeviceType.AIRCONDITION) {
                                itemSmartHomeDevice.itemType = ItemType.AC;
                                // parserDeviceIcon reads only deviceType, so calling it before the
                                // fields are parsed needs no ordering.
                                parserDeviceIcon(deviceType, itemSmartHomeDevice);
                                // AIRCONDITION records need ten fields: id, name, room, learn,
                                // state, then the five AC settings in field order.
                                itemSmartHomeDevice.deviceId = Integer.parseInt(eachDeviceDataArray[0]);
                                itemSmartHomeDevice.deviceName = eachDeviceDataArray[1];
                                itemSmartHomeDevice.devicesRoomId = Integer.parseInt(eachDeviceDataArray[2]);
                                itemSmartHomeDevice.learn = Integer.parseInt(eachDeviceDataArray[3]);
                                itemSmartHomeDevice.state = Integer.parseInt(eachDeviceDataArray[4]);
                                int s = Integer.parseInt(eachDeviceDataArray[4]);
                                itemSmartHomeDevice.deviceState = getDeviceState(s);
                                itemSmartHomeDevice.tempvalue = Integer.parseInt(eachDeviceDataArray[5]);
                                itemSmartHomeDevice.controlmode = Integer.parseInt(eachDeviceDataArray[6]);
                                itemSmartHomeDevice.winmode = Integer.parseInt(eachDeviceDataArray[7]);
                                itemSmartHomeDevice.winddir = Integer.parseInt(eachDeviceDataArray[8]);
                                itemSmartHomeDevice.Winddirauto = Integer.parseInt(eachDeviceDataArray[9]);
                                itemSmartHomeDevices.add(itemSmartHomeDevice);
                            } else if (deviceType == DeviceType.LAMP || //1,台灯,6,0
                                    deviceType == DeviceType.SWITCH || //3,插座,6,0
                                    deviceType == DeviceType.CURTION ||//5,窗帘,6,0
                                    deviceType == DeviceType.FRESHAIR ||
                                    deviceType == DeviceType.VENTILATION ||
                                    deviceType == DeviceType.HUMDEV ||
                                    deviceType == DeviceType.TAP ||
                                    deviceType == DeviceType.HEAT
                                    ) {
                                // These records need four fields: id, name, room and a state
                                // digit; the state goes only into deviceState, not into the state
                                // int.
                                itemSmartHomeDevice.itemType = ItemType.Switch;
                                parserDeviceIcon(deviceType, itemSmartHomeDevice);
                                itemSmartHomeDevice.deviceId = Integer.parseInt(eachDeviceDataArray[0]);
                                itemSmartHomeDevice.deviceName = eachDeviceDataArray[1];
                                itemSmartHomeDevice.devicesRoomId = Integer.parseInt(eachDeviceDataArray[2]);
                                int s = Integer.parseInt(eachDeviceDataArray[3]);
                                itemSmartHomeDevice.deviceState = getDeviceState(s);
                                if (eachDeviceDataArray.length > 4) {
                                    int c = Integer.parseInt(eachDeviceDataArray[4]);
                                }
                                itemSmartHomeDevices.add(itemSmartHomeDevice);
                            }
                        }
                    }
                }
            }
        }
        return itemSmartHomeDevices;
    }

    /**
     * parser the data that got  from /SMARTHOMEREQ:(GETDEVICEBYROOMIDREQ:(id,2)#1)
     */
    /*
    GETDEVICEBYROOMIDRES
    {DEVICEALL:(
    {GETLAMPRES:xxx},
    {GETSWITCHRES:xxx},
    {GETCURTIONRES:xxx}
    )}
     */
    public static List<ItemSmartHomeDevice> parserSmartHomeAllDeviceResData(String allDeviceResponseData) {
        // Input that is null, empty or lacks this prefix gives an empty list.
        String allDeviceDataPrefix = "GETDEVICEBYROOMIDRES:";
        List<ItemSmartHomeDevice> itemSmartHomeAllDevices = new ArrayList<>();
        if (!TextUtils.isEmpty(allDeviceResponseData) &&
                allDeviceResponseData.startsWith(allDeviceDataPrefix)) {
            String responseAllDeviceDataRemovePrefix =
                    allDeviceResponseData.replace(allDeviceDataPrefix, "");
            // Removing the prefix and two characters at each end, then splitting on },{ leaves one
            // GET{type}RES: segment per type: ({GETLAMPRES:(1,A,6,0)},{GETSWITCHRES:(3,B,6,0)})
            // gives GETLAMPRES:(1,A,6,0) and GETSWITCHRES:(3,B,6,0).
            String[] allDeviceDataArray = responseAllDeviceDataRemovePrefix.substring(2, responseAllDeviceDataRemovePrefix.length() - 2).split("\\},\\{");
            for (int i = 0; i < allDeviceDataArray.length; i++) {
                String eachDeviceData = allDeviceDataArray[i];
                // Segments of six characters or fewer are ignored; longer ones must contain RES:
                // or the substring below throws StringIndexOutOfBoundsException.
                if (eachDeviceData.length() > 6) {
                    // Skips the three letters of GET and takes text up to the first RES:, e.g.
                    // LAMP from GETLAMPRES:(1,A,6,0).
                    String deviceTypeStr = eachDeviceData.substring(3, eachDeviceData.indexOf("RES:"));
                    // Unknown type names are dropped here instead of letting valueOf throw.
                    if (isRecognizableDevice(deviceTypeStr)) {
                        DeviceType deviceType = DeviceType.valueOf(deviceTypeStr);
                        // The whole segment, prefix included, is passed on, so the inner parser
                        // can strip its own GET{type}RES: prefix.
                        List<ItemSmartHomeDevice> itemSmartHomeDevices = parserSmartHomeDeviceResponseData(deviceType, eachDeviceData);
                        if (itemSmartHomeDevices != null && itemSmartHomeDevices.size() > 0) {
                            itemSmartHomeAllDevices.addAll(itemSmartHomeDevices);
                        }
                    }
                }
            }
        }
        return itemSmartHomeAllDevices;
    }

    /**
     * parser single device state from a device notify response,
     * only switch devices get a state
     */
    public static DeviceState parserSingleDeviceState(String deviceNotifyResponse) {
        // The type name runs from index 6 to the first colon, so six characters must precede it;
        // an unknown name makes valueOf throw uncaught.
        String deviceTypeStr = deviceNotifyResponse.substring(6, deviceNotifyResponse.indexOf(":"));
        DeviceType deviceType = DeviceType.valueOf(deviceTypeStr);
        // Stays null for types that are not switch types.
        DeviceState deviceState = null;
        if (isSwitchDevice(deviceType)) {
            if (deviceType == DeviceType.AIRCONDITION) {

            }
            // Reads only the character just before the last one as the state digit, so text ending
            // ,1) gives 1; a non-digit there throws NumberFormatException. Any value but 0,
            // including 2, maps to STATE_OPEN here, unlike getDeviceState.
            int s = Integer.parseInt(deviceNotifyResponse.substring(deviceNotifyResponse.length() - 2, deviceNotifyResponse.length() - 1));
//            0-关，1-开，2-暂停
            deviceState = s == 0 ? DeviceState.STATE_CLOSE : DeviceState.STATE_OPEN;
        }
        return deviceState;
    }

    /**
     * Maps 0, 1 and 2 to CLOSE, OPEN and PAUSE; any other value returns null, which callers store
     * unchanged in deviceState.
     */
    private static DeviceState getDeviceState(int s) {
        DeviceState deviceState = null;
        if (s == 0) {
            deviceState = DeviceState.STATE_CLOSE;
        } else if (s == 1) {
            deviceState = DeviceState.STATE_OPEN;
        } else if (s == 2) {
            deviceState = DeviceState.STATE_PAUSE;
        }

        return deviceState;
    }

    /**
     * valueOf throws for a name that is not a constant, including wrong case and null, so only an
     * exact match passes: VOC is accepted, voc is not.
     */
    private static boolean isRecognizableDevice(String deviceTypeStr) {
        boolean isRecognizable = false;
        try {
            DeviceType.valueOf(deviceTypeStr);
            isRecognizable = true;
        } catch (Exception e) {
            isRecognizable = false;
        }
        return isRecognizable;
    }

    /**
     * to dertermine the drawable resource by {@param deviceType}
     *
     * @param deviceType
     * @param itemSmartHomeDevice
     */
    private static void parserDeviceIcon(DeviceType deviceType, ItemSmartHomeDevice itemSmartHomeDevice) {
        // Types without a case here, such as ROOM, TEMPHUM, SUNLIGHT, SCENE and DEVICEALL, leave
        // both drawable fields at 0.
        switch (deviceType) {
            case VOC:
                // VOC and PM25 use one drawable for both fields, so their icon does not change
                // with state.
                itemSmartHomeDevice.deviceDefaultImgRes = R.drawable.ic_smart_home_device_voc;
                itemSmartHomeDevice.deviceOnImgRes = R.drawable.ic_smart_home_device_voc;
                break;
            case PM25:
                itemSmartHomeDevice.deviceDefaultImgRes = R.drawable.ic_smart_home_device_pm;
                itemSmartHomeDevice.deviceOnImgRes = R.drawable.ic_smart_home_device_pm;
                break;
            case LAMP:
                itemSmartHomeDevice.deviceDefaultImgRes = R.drawable.ic_smart_home_device_lamp_off;
                itemSmartHomeDevice.deviceOnImgRes = R.drawable.ic_smart_home_device_lamp_on;
                break;
            case SWITCH:
                itemSmartHomeDevice.deviceDefaultImgRes = R.drawable.ic_smart_home_device_switch_off;
                itemSmartHomeDevice.deviceOnImgRes = R.drawable.ic_smart_home_device_switch_on;
                break;
            case CURTION:
                itemSmartHomeDevice.deviceDefaultImgRes = R.drawable.ic_smart_home_device_curtain_off;
                itemSmartHomeDevice.deviceOnImgRes = R.drawable.ic_smart_home_device_curtain_on;
                break;
            case AIRCONDITION:
                itemSmartHomeDevice.deviceDefaultImgRes = R.drawable.ic_smart_home_device_ac_off;
                itemSmartHomeDevice.deviceOnImgRes = R.drawable.ic_smart_home_device_ac_on;
                break;
            case FRESHAIR:
                itemSmartHomeDevice.deviceDefaultImgRes = R.drawable.ic_smart_home_device_fresh_air_off;
                itemSmartHomeDevice.deviceOnImgRes = R.drawable.ic_smart_home_device_fresh_air_on;
                break;
            case VENTILATION:
                itemSmartHomeDevice.deviceDefaultImgRes = R.drawable.ic_smart_home_device_ventilation_off;
                itemSmartHomeDevice.deviceOnImgRes = R.drawable.ic_smart_home_device_ventilation_on;
                break;
            case TAP:
                itemSmartHomeDevice.deviceDefaultImgRes = R.drawable.ic_smart_home_device_tap_off;
                itemSmartHomeDevice.deviceOnImgRes = R.drawable.ic_smart_home_device_tap_on;
                break;
            case HUMDEV:
                itemSmartHomeDevice.deviceDefaultImgRes = R.drawable.ic_smart_home_device_humidifier_off;
                itemSmartHomeDevice.deviceOnImgRes = R.drawable.ic_smart_home_device_humidifier_on;
                break;
            case HEAT:
                itemSmartHomeDevice.deviceDefaultImgRes = R.drawable.ic_smart_home_device_heat_off;
                itemSmartHomeDevice.deviceOnImgRes = R.drawable.ic_smart_home_device_heat_on;
                break;
            case HUM:
                itemSmartHomeDevice.deviceDefaultImgRes = R.drawable.ic_smart_home_device_humid_off;
                itemSmartHomeDevice.deviceOnImgRes = R.drawable.ic_smart_home_device_humid_on;
                break;
            case TEMP:
                itemSmartHomeDevice.deviceDefaultImgRes = R.drawable.ic_smart_home_device_temp_off;
                itemSmartHomeDevice.deviceOnImgRes = R.drawable.ic_smart_home_device_temp_on;
                break;
            case ALARM:
                itemSmartHomeDevice.deviceDefaultImgRes = R.drawable.ic_smart_home_device_alarm_off;
                itemSmartHomeDevice.deviceOnImgRes = R.drawable.ic_smart_home_device_alarm_on;
                break;
            case FOUNTAIN:
                itemSmartHomeDevice.deviceDefaultImgRes = R.drawable.ic_smart_home_device_fountain_off;
                itemSmartHomeDevice.deviceOnImgRes = R.drawable.ic_smart_home_device_fountain_on;
                break;
            case INFRARED:
                itemSmartHomeDevice.deviceDefaultImgRes = R.drawable.ic_smart_home_device_infrared_off;
                itemSmartHomeDevice.deviceOnImgRes = R.drawable.ic_smart_home_device_infrared_on;
                break;
            case DOOR:
                itemSmartHomeDevice.deviceDefaultImgRes = R.drawable.ic_smart_home_device_door_off;
                itemSmartHomeDevice.deviceOnImgRes = R.drawable.ic_smart_home_device_door_on;
                break;
        }
    }

    /**
     * judge to dertermine whether the item smart home device is switch device or not.
     *
     * @param deviceType
     * @return
     */
    private static boolean isSwitchDevice(DeviceType deviceType) {
        // The same nine types the switch branch of parserSmartHomeDeviceResponseData handles; a
        // type added here without a matching branch there yields no rows.
        return deviceType == DeviceType.LAMP || deviceType == DeviceType.SWITCH
                || deviceType == DeviceType.CURTION || deviceType == DeviceType.AIRCONDITION
                || deviceType == DeviceType.FRESHAIR
                || deviceType == DeviceType.VENTILATION
                || deviceType == DeviceType.HUMDEV
                || deviceType == DeviceType.TAP
                || deviceType == DeviceType.HEAT;
    }

    /**
     * judge to dertermine whether the item smart home device is status device or not.
     *
     * @param deviceType
     * @return
     */
    private static boolean isStatusDevice(DeviceType deviceType) {
        // ROOM passes only so its records reach the switch that skips them; TEMP and HUM are not
        // accepted, so rows of those types come only from splitting TEMPHUM records.
        return deviceType == DeviceType.VOC || deviceType == DeviceType.PM25 ||
                deviceType == DeviceType.TEMPHUM || deviceType == DeviceType.ROOM;
    }
}
