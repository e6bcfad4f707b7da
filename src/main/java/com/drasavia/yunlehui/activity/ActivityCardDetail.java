/*
 * Shows one membership card: a QR code, the grouped card number, a time line, the card's relatives
 * with an add entry, and its rights. Each onResume first renders cached JSON for the card and then
 * requests fresh data. Both paths parse into mItem and post MSG_LOAD_DATA_SUCCESS, so refreshUI
 * runs on the main thread. A successful server response is written back to the cache under a key
 * built from the card id. The enabled flag from redirectToActivity decides whether the
 * add-relative entry stays as the last child of the relatives row, and refreshRelativesList
 * depends on that layout.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemCard;
import com.drasavia.yunlehui.entity.ItemCardRelative;
import com.drasavia.yunlehui.entity.ItemCardRight;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.google.zxing.WriterException;
import com.zbar.lib.encode.EncodingHandler;

import java.util.HashMap;

/**
 * 会员卡详情
 */
public class ActivityCardDetail extends BaseActivity implements View.OnClickListener
{
	/**
	 * Each card's cache key is this prefix followed by the card id, so card 25 uses the prefix
	 * plus "25".
	 */
	private static final String DB_CACHE_KEY = "card_detail_cache_key_gx34w";
	private static String INTENT_CARD_ID = "intent_card_id";
	private static String INTENT_IS_ENABLE_CARD = "intent_is_enable_card";
	private Activity mActivity;
	private RequestQueue mQueue;
	private Dialog dialogWait;

	private View layBack;
	private View layRecord;

	private ImageView ivQRCode;
	private TextView tvNumber;
	private TextView tvTime;
	private TextView tvRelativesCount;
	private LinearLayout layRelatives;
	private View layAddRelative;
	private View layManual;
	private LinearLayout layRights;

	/**
	 * Defaults to true when the extra is missing; false removes the add-relative entry in
	 * initView.
	 */
	private boolean mIsEnable;
	private int mCardId;
	/**
	 * Last card parsed from the cache or the server. refreshUI reads it only after one of the load
	 * paths has assigned it.
	 */
	private ItemCard mItem;

	/**
	 * 跳转到当前界面
	 *
	 * @param activity
	 *            当前activity
	 */
	public static void redirectToActivity(Context activity, int cardId, boolean isEnable)
	{
		Intent intent = new Intent(activity, ActivityCardDetail.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_CARD_ID, cardId);
		intent.putExtra(INTENT_IS_ENABLE_CARD, isEnable);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_detail);

		initVariable();
		initView();
		initListener();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Loading in onResume means that returning from the add-relative screen reloads the card
		// and shows the new relative.
		bindData();
	}

	@Override
	protected void onDestroy()
	{
		if (mQueue != null)
		{
			mQueue.stop();
		}
		super.onDestroy();
	}

	/**
	 * 初始化变量
	 */
	private void initVariable()
	{
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mIsEnable = getIntent().getBooleanExtra(INTENT_IS_ENABLE_CARD, true);
		mCardId = getIntent().getIntExtra(INTENT_CARD_ID, 0);
	}

	/**
	 * 初始化视图
	 */
	private void initView()
	{
		layBack = findViewById(R.id.lay_title_back);
		layRecord = findViewById(R.id.lay_title_card_record);
		ivQRCode = (ImageView) findViewById(R.id.iv_card_detail_qr_code);
		tvNumber = (TextView) findViewById(R.id.tv_card_detail_number);
		tvTime = (TextView) findViewById(R.id.tv_card_detail_time);
		tvRelativesCount = (TextView) findViewById(R.id.tv_card_detail_relatives_count);
		layRelatives = (LinearLayout) findViewById(R.id.lay_card_detail_relatives);
		layAddRelative = findViewById(R.id.lay_card_detail_add_relative);
		layManual = findViewById(R.id.lay_card_detail_manual);
		layRights = (LinearLayout) findViewById(R.id.lay_card_detail_rights);

		// The QR view is a square one third of the screen width, and refreshUI encodes the bitmap
		// at the same size.
		ivQRCode.getLayoutParams().height = ScreenUtils.getScreenWidth(mActivity) / 3;
		ivQRCode.getLayoutParams().width = ScreenUtils.getScreenWidth(mActivity) / 3;
		dialogWait = DialogUtils.createProgressDialog(mActivity, null);

		if (!mIsEnable) // 不可用的卡需要移除添加亲友按钮
		{
			// After removal the row holds only relative views, which is why refreshRelativesList
			// keeps 0 trailing children instead of 1.
			layRelatives.removeView(layAddRelative);
		}
	}

	/**
	 * 初始化多监听事件
	 */
	private void initListener()
	{
		layBack.setOnClickListener(this);
		layRecord.setOnClickListener(this);
		layAddRelative.setOnClickListener(this);
		layManual.setOnClickListener(this);
	}

	/**
	 * 绑定数据
	 */
	private void bindData()
	{
		getDataFromCache();
		getDataFromService();
	}

	/**
	 * 从缓存获取数据
	 */
	private void getDataFromCache()
	{
		// The callback only stores the item and posts a message, so the UI work happens on the
		// handler's thread.
		DBCacheUtils.getInstance().getData(DB_CACHE_KEY + mCardId, new DBHelper.GetDbData()
		{

			@Override
			public void getData(String result)
			{
				// A null or empty result means nothing is cached. Parse errors are swallowed, so a
				// bad entry just leaves the screen to the server result.
				if (result != null && !result.isEmpty())
				{
					try
					{
						ItemResponseBase item = ItemResponseBase.parserBaseResponse(result);
						if (item.cn == 0)
						{
							mItem = ItemCard.parserItem(item.data);
							mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 从服务端获取数据
	 */
	private void getDataFromService()
	{
		// Shown even when the cache has already filled the screen.
		dialogWait.show();
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("cardId", String.valueOf(mCardId));
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/member-card/get-one-card-info", params,
				new VolleyUtils.OnResponseListener()
				{

					@Override
					public void onSuccess(String response)
					{
						try
						{
							dialogWait.dismiss();
							ItemResponseBase item = ItemResponseBase
									.parserBaseResponse(response);
							if (item.cn == 0)
							{
								mItem = ItemCard.parserItem(item.data);
								mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
								// Stores the raw response text, so getDataFromCache parses it
								// through the same path.
								DBCacheUtils.getInstance().saveData(DB_CACHE_KEY + mCardId, response);
								// Returning skips the failure message; a non-zero cn or a parse
								// exception falls through to MSG_LOAD_DATA_FAIL.
								return;
							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
					}

					@Override
					public void onError(VolleyError error)
					{
						dialogWait.dismiss();
						mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
					}
				});
	}

	/**
	 * 刷新界面显示
	 */
	private void refreshUI()
	{
		// The QR code and number are set only for a non-empty number; otherwise those views keep
		// whatever they showed before.
		if (!TextUtils.isEmpty(mItem.number))
		{
			try
			{
				// The QR payload is the card number and the current user id joined by ";".
				Bitmap qrCode = EncodingHandler.createQRCode(
						mItem.number + ";" + SPUtils.getInstance().getCurrentUserId(),
						ScreenUtils.getScreenWidth(mActivity) / 3);
				ivQRCode.setImageBitmap(qrCode);
			} catch (WriterException e)
			{
				e.printStackTrace();
			}

			StringBuffer numberBuffer = new StringBuffer(mItem.number);
			// Inserts a dash before every index divisible by 4. Walking from the end keeps earlier
			// positions from shifting, and stopping before 0 avoids a leading dash. For
			// "123456789", i=8 gives "12345678-9" and i=4 gives "1234-5678-9".
			for (int i = numberBuffer.length() - 1; i > 0; i--)
			{
				if ((i % 4) == 0)
				{
					numberBuffer.insert(i, "-");
				}
			}
			tvNumber.setText(numberBuffer);
		}

		tvTime.setText(getString(R.string.txt_card_detail_time, mItem.time));
		// Shown as the label followed by e.g. " (2/3)", current relatives over the maximum.
		tvRelativesCount.setText(getString(R.string.txt_card_detail_relatives) + " ("
				+ mItem.relatives.size() + "/" + mItem.maxRelativesCount + ")");

		// The add entry is hidden once the maximum is reached; on a disabled card the view is
		// already detached, so this has no visible effect.
		if (mItem.relatives.size() >= mItem.maxRelativesCount)
		{
			layAddRelative.setVisibility(View.GONE);
		} else
		{
			layAddRelative.setVisibility(View.VISIBLE);
		}

		refreshRelativesList();
		refreshRightsList();
	}

	/**
	 * 刷新亲友列表
	 */
	@SuppressLint("InflateParams")
	private void refreshRelativesList()
	{
		// Removes the old relative views but keeps the trailing add entry when the card is
		// enabled. With 3 children on an enabled card, the first 2 are removed.
		if (layRelatives.getChildCount() > (mIsEnable ? 1 : 0))
		{
			layRelatives.removeViews(0, layRelatives.getChildCount()
					- (mIsEnable ? 1 : 0));
		}
		for (int i = 0; i < mItem.relatives.size(); i++)
		{
			ItemCardRelative relative = mItem.relatives.get(i);
			View view = LayoutInflater.from(mActivity).inflate(R.layout.item_card_detail_relative,
					null);
			// Inserting at index i keeps relatives in list order ahead of the add entry.
			layRelatives.addView(view, i, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			((TextView) view.findViewById(R.id.tv_card_detail_relative_relation))
					.setText(relative.relation);
			ImageUtils.loadImage(mActivity, relative.avatar,
					(ImageView) view.findViewById(R.id.iv_card_detail_relative),
					R.drawable.default_img);
		}
	}

	/**
	 * 刷新权益列表
	 */
	@SuppressLint("InflateParams")
	private void refreshRightsList()
	{
		// The rights container has no fixed children, so it is cleared entirely.
		layRights.removeAllViews();
		for (int i = 0; i < mItem.rights.size(); i++)
		{
			View view = null;
			ItemCardRight right = mItem.rights.get(i);
			// Count-type rights use the layout with counters and the others use the description
			// layout. Both layouts must provide the name and image views used below.
			if (right.isCountType)
			{
				view = LayoutInflater.from(mActivity).inflate(
						R.layout.item_card_detail_rights_count, null);
			} else
			{
				view = LayoutInflater.from(mActivity).inflate(R.layout.item_card_detail_rights_des,
						null);
			}
			layRights.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			((TextView) view.findViewById(R.id.tv_card_detail_rights_name)).setText(right.name);
			ImageUtils.loadImage(mActivity, right.image,
					(ImageView) view.findViewById(R.id.iv_card_detail_rights),
					R.drawable.default_img);
			if (right.isCountType)
			{
				((TextView) view.findViewById(R.id.tv_card_detail_rights_active_count))
						.setText(String.valueOf(right.activeCount));
				// A total of -1 is shown as the "infinite" text instead of a number.
				String totalCount = right.totalCount == -1 ? getString(R.string.txt_card_detail_rights_infinite_count)
						: String.valueOf(right.totalCount);
				((TextView) view.findViewById(R.id.tv_card_detail_rights_total_count))
						.setText(totalCount);
			} else
			{
				((TextView) view.findViewById(R.id.tv_card_detail_rights_des))
						.setText(right.description);
			}
		}
	}

	/**
	 * Message codes used by both load paths above.
	 */
	private final int MSG_LOAD_DATA_SUCCESS = 11;
	private final int MSG_LOAD_DATA_FAIL = 12;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_LOAD_DATA_SUCCESS:
				refreshUI();
				break;
			// Only a toast is shown; any data already drawn from the cache stays on screen.
			case MSG_LOAD_DATA_FAIL:
				ToastUtils.show(R.string.toast_network_error);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onClick(View v)
	{
		if (v == layBack)
		{
			finish();
		} else if (v == layRecord)
		{
			ActivityCardRecordList.redirectToActivity(mActivity, mCardId);
		} else if (v == layAddRelative)
		{
			// Returning from that screen triggers onResume, which reloads the card.
			ActivityCardAddRelative.redirectToActivity(mActivity, mCardId);
		} else if (v == layManual)
		{
		}
	}
}
