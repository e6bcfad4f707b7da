/*
 * Lets the user write a text post with up to several photos for one circle, then hands it to a
 * background service for upload. Callers start it through redirectToActivity, which passes the
 * title, circle id and optional starting text as extras. The grid's last cell opens the photo
 * picker, behind a storage permission check on newer Android versions, and the other cells remove
 * the photo tapped. Posting binds ServicePostMessage, and once connected the activity passes the
 * content, images and circle id to it and finishes.
 */
package com.drasavia.yunlehui.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterOrderGridView;
import com.drasavia.yunlehui.service.ServicePostMessage;
import com.drasavia.yunlehui.tools.YLHZhugeStatisticalTools;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.utils.selectphotos.SelectPhotoActivity;

import java.util.ArrayList;

/**
 * 圈子发表动态页面
 * 
 */
public class ActivityCircleTopicPost extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * Matched in onRequestPermissionsResult to resume opening the photo picker after the user
	 * answers.
	 */
	private final int REQUEST_CODE_ENABLE_STORAGE = 7;
	private final static String INTENT_TITLE = "intent_title";
	private final static String INTENT_CIRCLE_ID = "intent_circle_id";
	private final static String INTENT_CONTENT = "intent_content";
	private final static int REQUEST_CODE_SELECT_PHOTO = 1002;

	private TextView tvTitle;
	private EditText etContent;
	private GridView gvImages;

	private String mTitle;
	private int mCircleId;
	private String mDefaultContent;
	/**
	 * Image paths shared by the grid adapter, the picker result and the post; its size also marks
	 * which grid position is the add cell.
	 */
	private ArrayList<String> mSelectImages;
	private View layCancel,layPost;
	private AdapterOrderGridView mAdapter;

	/**
	 * Same as the four-argument form with empty starting text.
	 */
	public static void redirectToActivity(Context context, String title, int circleId) {
		redirectToActivity(context, title, circleId, "");
	}

	public static void redirectToActivity(Context context,String title,int circleId, String defaultContent){
		Intent intent = new Intent(context,ActivityCircleTopicPost.class);
		intent.putExtra(INTENT_TITLE, title);
		intent.putExtra(INTENT_CIRCLE_ID, circleId);
		intent.putExtra(INTENT_CONTENT, defaultContent);
		// FLAG_ACTIVITY_NEW_TASK lets the page be started from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or unrelated result leaves the current selection untouched; a picker result
		// replaces the whole list.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SELECT_PHOTO) {
			mSelectImages = data.getStringArrayListExtra("intent_images");
			mAdapter.notifyDataSetChanged(mSelectImages);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 6.0以上需要进行手机存储权限的开启
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode){
			case REQUEST_CODE_ENABLE_STORAGE: {
				// An empty grantResults array, as when the request is interrupted, is handled like
				// a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					SelectPhotoActivity.redirectToActivity(this, mSelectImages, REQUEST_CODE_SELECT_PHOTO);
				} else {
					ToastUtils.show("请在设置中打开\"存储\"权限");
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_topic_post);
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy() {
		// mServicePost becomes non-null only in onServiceConnected, so this unbinds only a
		// connection that was made.
		if(mServicePost != null){
			unbindService(mConnection);
		}
		super.onDestroy();
	}

	private void initVariable() {
		mAdapter = new AdapterOrderGridView(this, 0, 9);
		// A missing circle id falls back to 0.
		mCircleId = getIntent().getIntExtra(INTENT_CIRCLE_ID, 0);
		mTitle = getIntent().getStringExtra(INTENT_TITLE);
		mDefaultContent = getIntent().getStringExtra(INTENT_CONTENT);
		mSelectImages = new ArrayList<>();
	}

	private void initView(){
		layCancel = findViewById(R.id.lay_title_cancle);
		layPost = findViewById(R.id.lay_title_commit);
		tvTitle = (TextView) findViewById(R.id.tv_public_togic_title);
		etContent = (EditText) findViewById(R.id.et_public_togic_content);
		gvImages = (GridView) findViewById(R.id.gv_public_togic_images);
	}

	private void initListener(){
		layPost.setOnClickListener(this);
		layCancel.setOnClickListener(this);
		etContent.addTextChangedListener(watcher);
	}

	private TextWatcher watcher = new PostTextWatcher();
	private class PostTextWatcher implements TextWatcher {
		private CharSequence temp;
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			int defaultTextLimit = 1000;
			// Runs after each edit; pasting 1200 characters, for example, shows the limit toast,
			// cuts the text back and writes it back into the field.
			if(temp.length() > defaultTextLimit){
				ToastUtils.show(R.string.txt_circle_num_limit);
				s.delete(defaultTextLimit-1, temp.length());
				etContent.setText(s);
			}
		}
	}

	private void bindData(){
		tvTitle.setText(mTitle);
		etContent.setText(mDefaultContent);
		gvImages.setAdapter(mAdapter);
		gvImages.setOnItemClickListener(this);
	}

	private void post(){
		// mContent is set and trimmed in onClick before this runs, so text made only of spaces
		// counts as empty and needs at least one image to post.
		if(TextUtils.isEmpty(mContent) && mSelectImages.size()==0){
			ToastUtils.show("请输入文字或添加图片");
		}else{
			// Disabled so a second tap cannot start another bind while the first connection is
			// pending.
			layPost.setEnabled(false);
			YLHZhugeStatisticalTools.setUserSendCircleDynamic(this, mTitle, mContent, mSelectImages);
			Intent intent = new Intent(this, ServicePostMessage.class);
			// BIND_AUTO_CREATE creates the service if needed; the upload itself starts in
			// onServiceConnected, not here.
			bindService(intent, mConnection, BIND_AUTO_CREATE);
		}
	}

	private ServicePostMessage mServicePost;
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServicePostMessage.PostMessageBinder binder = (ServicePostMessage.PostMessageBinder) service;
			mServicePost = binder.getService();
			// The service gets the content after the activity has closed, and onDestroy then
			// releases the binding.
			mServicePost.startPost(mContent, mSelectImages, mCircleId);
			ActivityCircleTopicPost.this.finish();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mServicePost = null;
		}
	};

	private String mContent;

	@Override
	public void onClick(View view) {
		if(view == layCancel){
			finish();
		}else if(view == layPost){
			mContent = etContent.getText().toString().trim();
			post();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With three images, positions 0 to 2 remove that image and position 3 is the add cell.
		if(position == mSelectImages.size()){
			// Storage permission is checked at run time only from Android 6.0 (API 23); older
			// versions go straight to the picker.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ENABLE_STORAGE);
			}else{
				SelectPhotoActivity.redirectToActivity(this, mSelectImages, REQUEST_CODE_SELECT_PHOTO);
			}
		}else{
			mSelectImages.remove(position);
			mAdapter.notifyDataSetChanged(mSelectImages);
		}
	}
}
