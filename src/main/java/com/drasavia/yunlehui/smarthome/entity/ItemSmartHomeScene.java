/*
 * Turns a scene-list reply of the form "GETSCENERES:(id,name,state),(id,name,state)…" into
 * ItemSmartHomeScene objects, one per parenthesised group, in reply order.
 */
package com.drasavia.yunlehui.smarthome.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/*
SETSCENESCLIENTREQ:(id,1003,state,1)#phone#time

SETSCENESCLIENTRES:(id,1007,state,1)

GETSCENENOTIFY#1#xxx

GETSCENENOTIFY#0#xxx
 */
public class ItemSmartHomeScene {
    public int sceneId;
    public String sceneName;
    public SceneState sceneState;

    public enum SceneState {
        STATE_OPEN, STATE_CLOSE
    }

    //GETSCENERES:(1000,出门,0),(1001,在家,0),(1002,影音,0),(1003,就餐,0),(1004,待客,0),(1005,差旅,0),(1006,夜归,0),(1008,启动窗帘,0),(1009,结束窗帘,0)
    public static List<ItemSmartHomeScene> parserSceneData(String respData) {
        String repDataPrefix = "GETSCENERES:";
        List<ItemSmartHomeScene> itemSmartHomeScenes = new ArrayList<>();
        // A null or empty reply, or the bare prefix, yields an empty list.
        if (!TextUtils.isEmpty(respData) && !repDataPrefix.equals(respData)) {
            // replace removes every occurrence of the prefix, not only the leading one.
            String repDataRemovePrefix = respData.replace(repDataPrefix, "");
            // Drops the first and last characters (the outer parentheses) and splits on "),(", so
            // "(1000,A,0),(1001,B,0)" gives "1000,A,0" and "1001,B,0".
            String[] deviceDataArray = repDataRemovePrefix.substring(1, repDataRemovePrefix.length() - 1).split("\\),\\(");//1000,出门,0
            for (int i = 0; i < deviceDataArray.length; i++) {
                String[] eachDeviceDataArray = deviceDataArray[i].split(",");
                ItemSmartHomeScene itemSmartHomeScene = new ItemSmartHomeScene();
                // A non-numeric id throws NumberFormatException, and a group with fewer than three
                // fields throws ArrayIndexOutOfBoundsException.
                itemSmartHomeScene.sceneId = Integer.parseInt(eachDeviceDataArray[0]);
                itemSmartHomeScene.sceneName = eachDeviceDataArray[1];
                // Only 1 maps to STATE_OPEN; 0 or any other number maps to STATE_CLOSE.
                itemSmartHomeScene.sceneState = Integer.parseInt(eachDeviceDataArray[2]) == 1 ? SceneState.STATE_OPEN : SceneState.STATE_CLOSE;
                itemSmartHomeScenes.add(itemSmartHomeScene);
            }
        }
        return itemSmartHomeScenes;
    }
}
