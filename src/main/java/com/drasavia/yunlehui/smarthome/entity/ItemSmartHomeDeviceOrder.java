/*
 * Builds the text command strings the client sends for smart-home requests: reading device info,
 * rooms and a room's devices, and setting device, scene and air-conditioner state. Every method
 * ends the command with "#", the current user's phone from SPUtils, "#", and
 * System.currentTimeMillis(), so two calls made at different moments give different strings.
 */
package com.drasavia.yunlehui.smarthome.entity;

import com.drasavia.yunlehui.tools.SPUtils;

import java.util.Locale;

public class ItemSmartHomeDeviceOrder {
    public static String getReqEquipmentInfoOrder(ItemSmartHomeDevice.DeviceType deviceType) {
        // The enum constant's name is inserted as is, so a type named X gives
        // "GETXREQ:#<phone>#<millis>".
        return String.format(Locale.getDefault(), "GET%sREQ:#%s#%s",
                deviceType.name(),
                SPUtils.getInstance().getCurrentUserPhone(),
                System.currentTimeMillis());
    }

    public static String getReqEquipmentStateOrder(ItemSmartHomeDevice.DeviceType deviceType,
                                                   int deviceId,
                                                   ItemSmartHomeDevice.DeviceState deviceState) {
        // Maps state to its wire code: STATE_CLOSE sends 1, STATE_OPEN sends 0, and any other
        // value, null included, sends 2.
        int s;
        if (deviceState == ItemSmartHomeDevice.DeviceState.STATE_CLOSE) {
            s = 1;
        } else if (deviceState == ItemSmartHomeDevice.DeviceState.STATE_OPEN) {
            s = 0;
        } else {
            s = 2;
        }
        return String.format(Locale.getDefault(), "SET%sSCLIENTREQ:(id,%d,state,%d)#%s#%s",
                deviceType.name(),
                deviceId,
                s,
                SPUtils.getInstance().getCurrentUserPhone(),
                System.currentTimeMillis());
    }

    public static String getReqSceneStateOrder(int sceneId, ItemSmartHomeScene.SceneState sceneState) {
        // STATE_OPEN sends 0; any other value, including STATE_CLOSE or null, sends 1.
        return String.format(Locale.getDefault(), "SETSCENESCLIENTREQ:(id,%d,state,%d)#%s#%s",
                sceneId,
                sceneState == ItemSmartHomeScene.SceneState.STATE_OPEN ? 0 : 1,
                SPUtils.getInstance().getCurrentUserPhone(),
                System.currentTimeMillis());
    }

    /**
     * The three numbers are written unchanged, e.g. (5, 1, 3) gives
     * "SETAIRCONDITIONSCLIENTREQ:(id,5,ControlType,1,KeyNumber,3)#<phone>#<millis>".
     */
    public static String getReqAcData(int id, int ControlType, int KeyNumber) {
        return String.format(Locale.getDefault(), "SETAIRCONDITIONSCLIENTREQ:(id,%d,ControlType,%d,KeyNumber,%d)#%s#%s",
                id,
                ControlType,
                KeyNumber,
                SPUtils.getInstance().getCurrentUserPhone(),
                System.currentTimeMillis());
    }

    public static String getReqSmartHomeRoom() {
        return String.format(Locale.getDefault(), "GETROOMREQ:#%s#%s",
                SPUtils.getInstance().getCurrentUserPhone(),
                System.currentTimeMillis());
    }

    /**
     * GETDEVICEBYROOMIDREQ:(id,房间Id值)
     *
     * @param RoomID
     * @return
     */
    public static String getReqSmartHomeRoomDevices(int RoomID) {
        // Room 12 gives "GETDEVICEBYROOMIDREQ:(id,12)#<phone>#<millis>".
        return String.format(Locale.getDefault(), "GETDEVICEBYROOMIDREQ:(id,%d)#%s#%s",
                RoomID,
                SPUtils.getInstance().getCurrentUserPhone(),
                System.currentTimeMillis());
    }

}
