/*
 * Supplies one shared TLSv1.2 socket factory, built from a context initialised with the platform's
 * default key and trust managers, for the MQTT client setup in SmartHomeMsgUtils.
 */
package com.drasavia.yunlehui.smarthome.util;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SSLHelper {
	/**
	 * Stays null until a build succeeds, so after a failed build the method returns null and the
	 * next call tries to build again.
	 */
	private SSLSocketFactory mSocketFactory = null;
	private static SSLHelper instance;

	public static SSLHelper getInstance() {
		if (null == instance) {
			synchronized (SSLHelper.class) {
				instance = new SSLHelper();
			}
		}

		return instance;
	}

	public SSLSocketFactory allowAllSSL_EMQ() {
		if (mSocketFactory == null) {
			try {
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				sslContext.init(null, null, new SecureRandom());
				mSocketFactory = sslContext.getSocketFactory();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}
		}

		return mSocketFactory;
	}
}
