/*
 * Resolves a user's profile JSON from three layers in turn: an in-memory map, then the local
 * database, then the server. The result fills avatar images and name labels. Ids pass through
 * formatUserId first, so all layers share one key form. A database hit is shown at once and then
 * refreshed from the server in the background. When a server response has cn equal to 0, it is
 * written into both the map and the database.
 */
package com.drasavia.yunlehui.tools;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.App;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBUserUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemUser;

import java.util.HashMap;
import java.util.Map;

public class UserCacheUtils {

	/**
	 * Keyed by normalized id. Values are whole raw responses rather than just the data part, so
	 * readers parse them again with parserBaseResponse.
	 */
	private static Map<String, String> userJsonMap = new HashMap<>();

	private static RequestQueue getQueue() {

		return App.getInstance().getRequestQueue();

	}

	/**
	 * A map hit calls the listener synchronously, while the database path answers later through
	 * its callback. Either way the listener hears once at most, because the background refresh
	 * after a database hit is given no listener.
	 */
	private static void getUser(String userId, VolleyUtils.OnResponseListener listener) {
		userId = formatUserId(userId);

		String userJson = getUserFromCache(userId);
		if (userJson != null) {
			listener.onSuccess(userJson);
		} else {
			final VolleyUtils.OnResponseListener l = listener;
			final String userIdString = userId;
			DBUserUtils.getInstance().getData(userIdString, new DBHelper.GetDbData() {

				@Override
				public void getData(String data) {
					if (TextUtils.isEmpty(data)) {
						// 取服务器
						getUserFromService(userIdString, l);
					} else {
						// 显示数据库内容，并取服务器
						l.onSuccess(data);
						// The refresh only updates the caches, so a view already filled from the
						// stored copy is not redrawn with newer data.
						getUserFromService(userIdString, null);
					}

				}
			});
		}
	}

	public static void getUserFromService(String userId, final VolleyUtils.OnResponseListener listener) {
		userId = formatUserId(userId);

		final String userIdString = userId;
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("id", userIdString);
		// The caller is notified before any parsing, so it sees every response, even one with a
		// nonzero cn or one that fails to parse. Only valid responses reach the caches.
		VolleyUtils.post(getQueue(), Constants.URL_ROOT + "/app/users/get-info", params, new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String response) {
				if (listener != null)
					listener.onSuccess(response);
				try {
					ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(response);
					if (responseBase.cn == 0) {
						// The parsed user is discarded. This call acts as a check: if it throws,
						// the catch skips both cache writes.
						ItemUser.parserUser(responseBase.data);
						userJsonMap.put(userIdString, response);

						DBUserUtils.getInstance().saveData(userIdString, response);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(VolleyError error) {
				if (listener != null)
					listener.onError(error);
			}
		});
	}

	public static String getUserFromCache(String userId) {
		userId = formatUserId(userId);

		return userJsonMap.get(userId);
	}

	/**
	 * Unlike the server path, this does not check cn and does not write to the database. Parsing
	 * still gates the map write.
	 */
	public static void cacheUser(String userId, String userJson) {
		userId = formatUserId(userId);

		try {
			ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(userJson);
			ItemUser.parserUser(responseBase.data);
			userJsonMap.put(userId, userJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setUserAvatar(Context context, String userId, final ImageView imageView) {
		userId = formatUserId(userId);

		// A null or empty id becomes null, and then nothing is requested and the view keeps its
		// current content.
		if (userId != null) {
			final Context con = context;
			getUser(userId, new VolleyUtils.OnResponseListener() {
				@Override
				public void onSuccess(String response) {
					try {
						ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(response);
						if (responseBase.cn == 0) {
							ItemUser item = ItemUser.parserUser(responseBase.data);
							ImageUtils.loadImage(con, item.avatar, imageView, R.drawable.default_avatar, true, null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(VolleyError error) {

				}
			});
		}
	}

	public static void setUserName(String userId, final TextView textView) {
		setUserName(userId, textView, null);
	}

	public static void setUserName(String userId, final TextView textView, final String defaultName) {
		userId = formatUserId(userId);

		if (userId != null) {
			getUser(userId, new VolleyUtils.OnResponseListener() {
				@Override
				public void onSuccess(String response) {
					try {
						ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(response);
						if (responseBase.cn == 0) {
							ItemUser item = ItemUser.parserUser(responseBase.data);
							// With no default given, an empty name is still set, which clears the
							// label.
							if (item.name.isEmpty() && (defaultName != null)) {
								textView.setText(defaultName);
							} else {
								textView.setText(item.name);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (defaultName != null) {
							textView.setText(defaultName);
						}
					}
				}

				@Override
				public void onError(VolleyError error) {
					if (defaultName != null) {
						textView.setText(defaultName);
					}
				}
			});
		}
	}

	/**
	 * For example, "ylh_42.png" is cut at the first dot to "ylh_42" and becomes "42". Because
	 * replace removes every "ylh_", not only the leading one, "ylh_4ylh_2" also gives "42".
	 */
	private static String formatUserId(String userId) {
		if (!(userId == null || userId.isEmpty())) {
			if (userId.contains(".")) {
				String[] arr = userId.split("\\.");
				userId = arr[0];
			}

			if (userId.startsWith("ylh_")) {
				userId = userId.replace("ylh_", "");
			}
		} else {
			userId = null;
		}
		return userId;
	}
}
