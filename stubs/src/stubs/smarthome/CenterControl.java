/*
 * Stand-in for the home's centre control (智能家居中控): the device at home that answers the app
 * through the MQTT broker. It subscribes to the topic the app publishes its requests on and answers on
 * the topic the app subscribes to, in the text formats the app parses (smarthome/entity/ItemSmartHome*):
 * GETROOMREQ, GETDEVICEBYROOMIDREQ, GETSCENEREQ, SET<TYPE>SCLIENTREQ, SETSCENESCLIENTREQ and
 * SETAIRCONDITIONSCLIENTREQ. Rooms, devices and scenes come from its caller; a SET request changes the
 * device's (or scene's) state and the control notifies it (NOTIFY<TYPE>:(id,name,room,state)).
 * Like the device on the home network it answers a moment after a request (the app subscribes to its
 * answer topic right after publishing its first request).
 */
package stubs.smarthome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class CenterControl implements MqttCallback {
    private static final long ANSWER_DELAY_MS = 300;
    private static final Pattern REQUEST = Pattern.compile("^(\\w+?)REQ:(?:\\((.*?)\\))?");

    private final String serverUri;
    private final String requestTopic;
    private final String answerTopic;
    private final Map<Integer, String> rooms = new LinkedHashMap<>();
    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final Map<Integer, Scene> scenes = new LinkedHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private MqttClient client;

    /** A device: its type as the app names it (LAMP, SWITCH, AIRCONDITION, ...) and its fields after the room. */
    public static class Device {
        public final String type;
        public final int id;
        public final String name;
        public final int roomId;
        public int state;
        /** AIRCONDITION only: learn, temperature, mode, wind speed, wind direction, auto direction */
        public int learn, temp, mode, wind, windDir, windDirAuto;

        Device(String type, int id, String name, int roomId, int state) {
            this.type = type;
            this.id = id;
            this.name = name;
            this.roomId = roomId;
            this.state = state;
        }
    }

    public static class Scene {
        public final int id;
        public final String name;
        public int state;

        Scene(int id, String name, int state) {
            this.id = id;
            this.name = name;
            this.state = state;
        }
    }

    /**
     * @param serverUri    the broker, e.g. ssl://127.0.0.1:8883
     * @param requestTopic the topic the app publishes on (its centre control's topicPublish)
     * @param answerTopic  the topic the app subscribes to (its topicPubscribe)
     */
    public CenterControl(String serverUri, String requestTopic, String answerTopic) {
        this.serverUri = serverUri;
        this.requestTopic = requestTopic;
        this.answerTopic = answerTopic;
    }

    public CenterControl addRoom(int id, String name) {
        rooms.put(id, name);
        return this;
    }

    /** A switch device (LAMP, SWITCH, CURTION, ...); state 0 off, 1 on. */
    public Device addDevice(String type, int id, String name, int roomId, int state) {
        Device device = new Device(type, id, name, roomId, state);
        devices.put(id, device);
        return device;
    }

    public Device addAirCondition(int id, String name, int roomId, int state, int temp, int mode, int wind, int windDir) {
        Device device = addDevice("AIRCONDITION", id, name, roomId, state);
        device.temp = temp;
        device.mode = mode;
        device.wind = wind;
        device.windDir = windDir;
        return device;
    }

    public Scene addScene(int id, String name, int state) {
        Scene scene = new Scene(id, name, state);
        scenes.put(id, scene);
        return scene;
    }

    public Device device(int id) {
        return devices.get(id);
    }

    public Scene scene(int id) {
        return scenes.get(id);
    }

    /** Every request received, as the app sent it. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void start() throws MqttException {
        client = new MqttClient(serverUri, "center-control-" + requestTopic, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        client.setCallback(this);
        client.connect(options);
        client.subscribe(requestTopic, 1);
    }

    public void stop() throws MqttException {
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        final String request = new String(message.getPayload());
        requests.add(request);
        final String answer = answer(request);
        if (answer == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(ANSWER_DELAY_MS);
                    MqttMessage out = new MqttMessage((answer + "#" + System.currentTimeMillis()).getBytes());
                    out.setQos(1);
                    client.publish(answerTopic, out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** The answer to one request, or null when it needs none. */
    synchronized String answer(String request) {
        Matcher m = REQUEST.matcher(request);
        if (!m.find()) {
            return null;
        }
        String name = m.group(1);
        String[] args = m.group(2) == null ? new String[0] : m.group(2).split(",");
        if (name.equals("GETROOM")) {
            StringBuilder sb = new StringBuilder("GETROOMRES:");
            for (Map.Entry<Integer, String> room : rooms.entrySet()) {
                sb.append(sb.length() > 11 ? "," : "").append("(").append(room.getKey()).append(",")
                        .append(room.getValue()).append(",x,0)");
            }
            return sb.toString();
        } else if (name.equals("GETDEVICEBYROOMID")) {
            return devicesOfRoom(Integer.parseInt(args[1]));
        } else if (name.equals("GETSCENE")) {
            StringBuilder sb = new StringBuilder();
            for (Scene scene : scenes.values()) {
                sb.append(sb.length() > 0 ? "," : "").append("(").append(scene.id).append(",").append(scene.name)
                        .append(",").append(scene.state).append(")");
            }
            return "GETSCENERES:" + sb;
        } else if (name.equals("SETSCENESCLIENT")) {
            Scene scene = scenes.get(Integer.parseInt(args[1]));
            if (scene == null) {
                return null;
            }
            scene.state = Integer.parseInt(args[3]);
            return "SETSCENESCLIENTRES:(id," + scene.id + ",state," + scene.state + ")";
        } else if (name.equals("SETAIRCONDITIONSCLIENT")) {
            // (id,D,ControlType,c,KeyNumber,k)
            Device device = devices.get(Integer.parseInt(args[1]));
            if (device == null) {
                return null;
            }
            int controlType = Integer.parseInt(args[3]);
            int key = Integer.parseInt(args[5]);
            if (controlType == 1) {
                device.state = key;
            } else if (controlType == 2) {
                device.mode = key;
            } else if (controlType == 3) {
                device.wind = key;
            } else if (controlType == 4) {
                device.windDir = key;
            } else if (controlType == 5) {
                device.windDirAuto = key;
            } else if (controlType == 6 || controlType == 7) {
                device.temp = key;
            }
            return notify(device);
        } else if (name.startsWith("SET") && name.endsWith("SCLIENT")) {
            // SET<TYPE>SCLIENTREQ:(id,D,state,s)
            Device device = devices.get(Integer.parseInt(args[1]));
            if (device == null) {
                return null;
            }
            device.state = Integer.parseInt(args[3]);
            return notify(device);
        }
        return null;
    }

    private String notify(Device device) {
        return "NOTIFY" + device.type + ":(" + device.id + "," + device.name + "," + device.roomId + "," + device.state + ")";
    }

    /** GETDEVICEBYROOMIDRES:{{GETLAMPRES:(..),(..)},{GETAIRCONDITIONRES:(..)}} */
    private String devicesOfRoom(int roomId) {
        Map<String, StringBuilder> byType = new LinkedHashMap<>();
        for (Device d : devices.values()) {
            if (d.roomId != roomId) {
                continue;
            }
            StringBuilder sb = byType.get(d.type);
            if (sb == null) {
                sb = new StringBuilder();
                byType.put(d.type, sb);
            } else {
                sb.append(",");
            }
            sb.append("(").append(d.id).append(",").append(d.name).append(",").append(d.roomId).append(",");
            if (d.type.equals("AIRCONDITION")) {
                sb.append(d.learn).append(",").append(d.state).append(",").append(d.temp).append(",").append(d.mode)
                        .append(",").append(d.wind).append(",").append(d.windDir).append(",").append(d.windDirAuto);
            } else {
                sb.append(d.state);
            }
            sb.append(")");
        }
        StringBuilder all = new StringBuilder();
        for (Map.Entry<String, StringBuilder> e : byType.entrySet()) {
            all.append(all.length() > 0 ? "},{" : "").append("GET").append(e.getKey()).append("RES:").append(e.getValue());
        }
        return "GETDEVICEBYROOMIDRES:{{" + all + "}}";
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
