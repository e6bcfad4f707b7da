/*
 * Wraps one shared MQTT client: initClient builds the connect options, connects on a background
 * thread and registers a callback that forwards dropped connections, delivery results and arrived
 * messages to a single listener. setSubscribeMsg and setPublishMsg also run on background threads
 * and use mClient, so initClient's task must have assigned it first. reconnectClient reuses the
 * stored options and resubscribes to the current center control's topic, and disConnectClient
 * disconnects from an AsyncTask. Most failures reach the listener instead of being thrown.
 */
package com.drasavia.yunlehui.smarthome.util;

import android.os.AsyncTask;
import android.util.Log;

import com.drasavia.yunlehui.App;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeCenterControl;
import com.drasavia.yunlehui.tools.SPUtils;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class SmartHomeMsgUtils {
	/**
	 * Created on the first getInstance call; every caller then shares the same client, options and
	 * listener.
	 */
	private static SmartHomeMsgUtils instance;
	/**
	 * Read from a string resource when the class loads, so the App instance must exist by then;
	 * used as the server URI for MqttClient.
	 */
	public static String host = App.getInstance().getString(R.string.smarthome_mqtt_host);
	private static final String TAG = "MQTT0";

	private MqttClient mClient;
	private MqttConnectOptions mOptions;
	/**
	 * Wall-clock time of the last failed publish, zero until one fails, so the first publish is
	 * never held back by the 1500 ms window.
	 */
	private long mPublishMsgErrorTime;

	public static SmartHomeMsgUtils getInstance() {
		if (instance == null) {
			instance = new SmartHomeMsgUtils();
		}

		return instance;
	}

	public void initClient(final String pass) {
		// 同步方法，不能在UI线程中
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				// An already connected client is kept as is, so a new pass is ignored until the
				// client disconnects.
				if (mClient != null && mClient.isConnected()) {
					Log.d(TAG, "进入页面客户端是否连接:" + mClient.isConnected());
				} else {
					mOptions = new MqttConnectOptions();
					// 设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，这里设置为true表示每次连接到服务器都以新的身份连接
					mOptions.setCleanSession(true);
					// 设置连接的用户名
					mOptions.setUserName(SPUtils.getInstance().getCurrentUser().phone);
					// 设置连接的密码
					mOptions.setPassword(pass.toCharArray());
					// 设置超时时间 单位为秒
					mOptions.setConnectionTimeout(20);
					// 设置会话心跳时间 单位为秒 服务器会每隔1.5*20秒的时间向客户端发送个消息判断客户端是否在线，但这个方法并没有重连的机制
					mOptions.setKeepAliveInterval(20);

					SSLSocketFactory socketFactory = SSLHelper.getInstance()
							.allowAllSSL_EMQ();
					mOptions.setSocketFactory(socketFactory);

					try {
						// The current user's phone field is both the client id and the user name;
						// MemoryPersistence keeps in-flight state only in memory.
						mClient = new MqttClient(host, SPUtils.getInstance()
								.getCurrentUser().phone, new MemoryPersistence());
						mClient.connect(mOptions);
						// mClient is assigned before connect, so if connect throws, an unconnected
						// client and mOptions remain for reconnectClient to retry.
						mClient.setCallback(new MqttCallback() {

							@Override
							public void connectionLost(Throwable arg0) {
								Log.e(TAG, "connectionLost:连接断开 " + arg0.getMessage());
								arg0.printStackTrace();

								if (mOnReceiveSubscribeMsg != null) {
									mOnReceiveSubscribeMsg
											.connectLost(arg0.getMessage());
								}
							}

							@Override
							public void deliveryComplete(IMqttDeliveryToken arg0) {
								Log.i(TAG, "deliveryComplete: " + arg0.isComplete());

								if (mOnReceiveSubscribeMsg != null) {
									mOnReceiveSubscribeMsg.deliveryResult(arg0
											.isComplete());
								}
							}

							@Override
							public void messageArrived(String arg0, MqttMessage arg1)
									throws Exception {
								// subscribe后得到的消息会执行到这里面
								String msg = arg1.toString();
								Log.i(TAG, "===========messageArrived:  " + msg);
								if (mOnReceiveSubscribeMsg != null) {
									mOnReceiveSubscribeMsg
											.receiveSubscribeMsgSuccess(arg1
													.toString());
								}

							}
						});
					} catch (MqttException e) {
						Log.e(TAG, "MqttException: " + e.getMessage());
						e.printStackTrace();
						if (mOnReceiveSubscribeMsg != null) {
							// Failures of this first connect go to controlLost, while later drops
							// go to connectLost.
							mOnReceiveSubscribeMsg.controlLost(e.getMessage());
						}
					}
				}
			}
		});
	}

	// 设置订阅消息
	public void setSubscribeMsg(final String topic) {
		Log.i("info", "======setSubscribeMsg======="+topic+"=========");
		// 同步方法，不能在UI线程中
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					mClient.subscribe(topic);
				} catch (MqttException e) {
					if (mOnReceiveSubscribeMsg != null) {
						mOnReceiveSubscribeMsg.connectLost(e.getMessage());
					}
					e.printStackTrace();
					Log.i(TAG, "订阅异常: " + e.getMessage());
				}
			}
		});
	}

	// 设置发布消息、 异常时避免重复发送
	public void setPublishMsg(final String topic, final String message) {
		Log.i("info", "======setPublishMsg======="+topic+"========="+message);
		// 同步方法，不能在UI线程中
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				// publish发布消息
				if (System.currentTimeMillis() - mPublishMsgErrorTime < 1500) {
					Log.i(TAG, "发布拒绝: ");
				} else {
					try {
						MqttMessage msgTem = new MqttMessage();
						msgTem.setQos(1);// 保证消息能到达一次
						// With retain set, the broker keeps this payload as the topic's last
						// message and hands it to later subscribers.
						msgTem.setRetained(true);
						msgTem.setPayload(message.getBytes());
						MqttTopic topictemp = mClient.getTopic(topic);
						MqttDeliveryToken token = topictemp.publish(msgTem);
						// Blocks for up to 20000 ms; a timeout throws MqttException, which starts
						// the 1500 ms refusal window.
						token.waitForCompletion(20000);

						Log.i(TAG, "发布状态: " + token.isComplete() + " 发布指令: " + message);
					} catch (MqttException e) {
						Log.i(TAG, "发布异常: " + e.getMessage());
						mPublishMsgErrorTime = System.currentTimeMillis();
						e.printStackTrace();
						if (mOnReceiveSubscribeMsg != null) {
							mOnReceiveSubscribeMsg.connectLost(e.getMessage());
						}
					}
				}
			}
		});
	}

	public void reconnectClient() {
		// 同步方法，不能在UI线程中
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Only an existing but disconnected client is reconnected; when mClient is
					// null nothing happens and initClient is needed.
					boolean isConnectCenterControl = mClient != null && mClient.isConnected();
					if (mClient != null && !isConnectCenterControl) {
						mClient.connect(mOptions);
						Log.e(TAG, "reconnectClient: " +
								ItemSmartHomeCenterControl.getCurrentCenterControlInfo().topicPubscribe);
						// Clean sessions drop subscriptions on each connect, so the topic has to
						// be subscribed again.
						setSubscribeMsg(ItemSmartHomeCenterControl.getCurrentCenterControlInfo().topicPubscribe);
					}
				} catch (MqttException e) {
					// A failed reconnect is only printed; the listener is not told.
					e.printStackTrace();
				}
			}
		});
	}

	public void disConnectClient() {
		// 同步方法，不能在UI线程中，否则出现错误
		new DisconnectClientTask().execute();
	}

	/**
	 * Runs the blocking disconnect off the UI thread and calls it only while the client reports it
	 * is connected.
	 */
	private class DisconnectClientTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (mClient != null) {
					boolean isConnectCenterControl = mClient.isConnected();
					if (isConnectCenterControl) {
						mClient.disconnect();
					}

				}
			} catch (MqttException e) {
				e.printStackTrace();
			}

			return null;
		}

	}

	/**
	 * Holds a single listener: each set replaces the previous one, and null stops all callbacks.
	 */
	private OnReceiveSubscribeMsg mOnReceiveSubscribeMsg;

	public void setControlAndScenePageListener(
			OnReceiveSubscribeMsg mOnReceiveSubscribeMsg) {
		this.mOnReceiveSubscribeMsg = mOnReceiveSubscribeMsg;
	}

	// 订阅收到消息 发布结果 异常接收
	public interface OnReceiveSubscribeMsg {

		void receiveSubscribeMsgSuccess(String msg);

		void deliveryResult(boolean flag);

		/**
		 * Called when the connection drops or a subscribe or publish fails.
		 */
		void connectLost(String msg);

		/**
		 * Called only when the connect in initClient fails.
		 */
		void controlLost(String msg);
	}

}
