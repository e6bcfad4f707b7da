/*
 * Shows a grid in which position type 0 is a take-photo cell and type 1 is an image cell; it lets
 * the user tick images up to a limit. Each image is keyed by its full path, the directory plus "/"
 * plus the file name. The selection list is handed in by the caller and is changed in place, so
 * the caller sees every tick and untick. Each change is then reported through
 * OnPhotoSelectedListener, which must be set before any cell is tapped.
 */
package com.drasavia.yunlehui.utils.selectphotos.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class GirdItemAdapter extends CommonAdapter<String> {

    /**
     * Directory prefixed to every item name when building the full path that is loaded, matched
     * and stored.
     */
    private String mDirPath;

    /**
     * 用户选择的图片，存储为图片的完整路径
     */
    private ArrayList<String> mSelectedImage;

    /**
     * Upper bound on mSelectedImage size; the constructor always overwrites this default.
     */
    private int mMaxSize = 9;
    private Context mContext;
    public OnPhotoSelectedListener onPhotoSelectedListener;

    public GirdItemAdapter(Context context, List<String> mDatas, String dirPath, int maxSize, ArrayList<String> selectedImage) {
        super(context, mDatas);
        this.mMaxSize = maxSize;
        this.mDirPath = dirPath;
        this.mContext = context;
        this.mSelectedImage = selectedImage;
    }

    /**
     * 更改数据源
     *
     * @param data 图片文件名列表
     */
    public void changeData(List<String> data, String dirPath) {
        mData = data;
        mDirPath = dirPath;
        notifyDataSetChanged();
    }

    @Override
    public void convert(ViewHolder helper, final String item, int type) {
        switch (type){
            case 0:
                LinearLayout mImageView = helper.getView(R.id.id_item_image2);
                mImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPhotoSelectedListener.takePhoto();
                    }
                });
                break;
            case 1:
                // 设置no_pic
                ImageView myImageView = helper.getView(R.id.id_item_image);
                ImageButton myImageSelected = helper.getView(R.id.id_item_select);
                myImageSelected.setImageResource(R.drawable.picture_unselected);
                myImageView.setImageResource(R.drawable.pictures_no);
                myImageView.setBackgroundResource(R.drawable.pictures_no);
                //set image
                helper.setImageByUrl(R.id.id_item_image, mDirPath + "/" + item);
                // Clears any earlier overlay; the selection check below then sets the real one.
                myImageView.setColorFilter(null);
                //jian ting
                myImageView.setOnClickListener(new MyOnClickListener(helper,item));
                // 已经选择过的图片，显示出选择过的效果
                if (mSelectedImage.contains(mDirPath + "/" + item)) {
                    myImageSelected.setImageResource(R.drawable.ic_select_pic_sel);
                    // Selected cells get a semi-transparent dark overlay, and unselected ones get
                    // a fully transparent filter.
                    myImageView.setColorFilter(Color.parseColor("#77000000"));
                }else{
                    myImageSelected.setImageResource(R.drawable.ic_select_pic_no);
                    myImageView.setColorFilter(Color.parseColor("#00000000"));
                }
                break;
        }
    }

    /**
     * Captures the holder's image and selector views at bind time, so a click updates the views
     * that were bound for this item.
     */
    class MyOnClickListener implements View.OnClickListener{
        String item;
        ViewHolder helper;
        ImageView myitemImageView;
        ImageButton myitemImageSelected;
        MyOnClickListener(ViewHolder helper,String item){
            this.item = item;
            this.helper = helper;
            this.myitemImageSelected = helper.getView(R.id.id_item_select);
            this.myitemImageView = helper.getView(R.id.id_item_image);
        }

        @Override
        public void onClick(View v) {
            // 已经选择过该图片
            if (mSelectedImage.contains(mDirPath + "/" + item)) {
                mSelectedImage.remove(mDirPath + "/" + item);
                myitemImageSelected.setImageResource(R.drawable.ic_select_pic_no);
                myitemImageView.setColorFilter(null);
            } else {
                // 未选择该图片
                // 超过最大选中图片的数量
                if (mSelectedImage.size() >= mMaxSize) {
                    ToastUtils.show("最多上传" + mMaxSize + "张");
                    return;
                }
                mSelectedImage.add(mDirPath + "/" + item);
                myitemImageSelected.setImageResource(R.drawable.ic_select_pic_sel);
                myitemImageView.setColorFilter(Color.parseColor("#77000000"));
            }
            // Receives the shared list itself, so the callback sees the current selection after
            // the add or remove.
            onPhotoSelectedListener.photoClick(mSelectedImage);
        }
    }

    public void setOnPhotoSelectedListener(OnPhotoSelectedListener onPhotoSelectedListener) {
        this.onPhotoSelectedListener = onPhotoSelectedListener;
    }

    public interface OnPhotoSelectedListener {
        void photoClick(ArrayList<String> selectedImages);

        void takePhoto();
    }
}
