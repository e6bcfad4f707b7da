/*
 * Binds a list of cart items to rows that show the image, name, attribute, quantity controls, line
 * price and sold-out state, and lets the user change quantities with minus/plus buttons or a
 * quantity dialog. Each click listener finds its row through a position tag set during binding. It
 * then records the edited position and the previous count in shared fields, changes the ItemCart
 * directly and calls notifyDataSetChanged. That method is overridden so each refresh also
 * recomputes totals and pushes them to OnCartItemChangeListener. The dialog is built lazily once,
 * and its widgets are reused for whichever row is being edited.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsDetail;
import com.drasavia.yunlehui.mall.entity.ItemCart;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener itself only for the quantity dialog's buttons; row widgets use
 * the inner listener classes instead.
 */
public class AdapterMallCart extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    private List<ItemCart> mItems;
    private OnCartItemChangeListener mOnCartItemChangeListener;
    // 编辑商品数量Dialog
    private Dialog dialogEdit;
    /**
     * Widgets of the edit dialog, assigned when the dialog is first built and usable only after
     * showEditCountDialog has run.
     */
    private ImageView ivReduce;
    private EditText etCount;
    private ImageView ivAdd;
    // 正在编辑的商品索引
    private int mEditingPosition;
    // 编辑前的原数量，用于恢复
    private int mEditingPreCount;
    // 减数量按钮的事件
    private View.OnClickListener mOnReduceButtonClickListener;
    // 数量文本的事件
    private View.OnClickListener mOnCountClickListener;
    // 加数量按钮的事件
    private View.OnClickListener mOnAddButtonClickListener;
    // 勾选框的事件
    private View.OnClickListener mOnCheckButtonClickListener;
    // 点击图片的事件
    private View.OnClickListener mOnImageClickListener;

    /**
     * Clamps typed quantities in the dialog; kept in a field so it can be detached and reattached
     * around programmatic text changes.
     */
    private TextWatcher mOnEditCountTextChangeListener;

    public AdapterMallCart(Context context, OnCartItemChangeListener onCartItemChangeListener) {
        mContext = context;
        mOnCartItemChangeListener = onCartItemChangeListener;
        // 减数量按钮的事件
        mOnReduceButtonClickListener = new OnReduceButtonClickListener();
        // 数量文本的事件
        mOnCountClickListener = new OnCountClickListener();
        // 加数量按钮的事件
        mOnAddButtonClickListener = new OnAddButtonClickListener();
        // 勾选框的事件
        mOnCheckButtonClickListener = new OnCheckButtonClickListener();
        // 点击图片的事件
        mOnImageClickListener = new OnImageClickListener();
        // 编辑商品数量的文本更改事件
        mOnEditCountTextChangeListener = new OnEditCountTextChangeListener();

        // Starts empty; notifyDataSetChanged(List) later replaces this reference rather than
        // copying into it.
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemCart getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        // Views are recycled, so the view lookups happen once per inflated row and the Holder is
        // cached in the view tag.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_mall_cart, null);

            holder = new Holder();
            holder.ivCheck = convertView.findViewById(R.id.iv_mall_cart_item_check);
            holder.ivItem = convertView.findViewById(R.id.iv_mall_cart_item);
            holder.ivSoldOut = convertView.findViewById(R.id.iv_mall_cart_item_sold_out);
            holder.tvStock = convertView.findViewById(R.id.tv_mall_cart_item_stock);
            holder.tvName = convertView.findViewById(R.id.tv_mall_cart_item_name);
            holder.tvDescription = convertView.findViewById(R.id.tv_mall_cart_item_description);
            holder.tvSoldOut = convertView.findViewById(R.id.tv_mall_cart_item_sold_out);
            holder.layCount = convertView.findViewById(R.id.lay_mall_cart_item_count);
            holder.ivReduce = convertView.findViewById(R.id.iv_mall_cart_item_reduce);
            holder.tvCount = convertView.findViewById(R.id.tv_mall_cart_item_count);
            holder.ivAdd = convertView.findViewById(R.id.iv_mall_cart_item_add);
            holder.tvPrice = convertView.findViewById(R.id.tv_mall_cart_item_price);
            holder.layDivide = convertView.findViewById(R.id.lay_mall_cart_item_divide);
            holder.layDivideLast = convertView.findViewById(R.id.lay_mall_cart_item_divide_last);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ItemCart item = getItem(position);

        ImageUtils.loadImage(mContext, item.goodsImage,
                holder.ivItem,
                R.drawable.default_img, true, null);
        holder.tvName.setText(item.goodsName);
        holder.tvDescription.setText(item.attributeName);

        refreshNumberStatus(item, holder);

        // Only the last row shows the closing divider; both branches set both views because a
        // recycled view may carry the other state.
        if (position == getCount() - 1) {
            holder.layDivide.setVisibility(View.GONE);
            holder.layDivideLast.setVisibility(View.VISIBLE);
        } else {
            holder.layDivide.setVisibility(View.VISIBLE);
            holder.layDivideLast.setVisibility(View.GONE);
        }

        // Positions are re-tagged on every bind because a recycled view may now represent a
        // different row; the shared listeners read this tag to find their item.
        holder.ivCheck.setTag(R.id.id_view_position_tag, position);
        holder.ivItem.setTag(R.id.id_view_position_tag, position);
        holder.ivReduce.setTag(R.id.id_view_position_tag, position);
        holder.tvCount.setTag(R.id.id_view_position_tag, position);
        holder.ivAdd.setTag(R.id.id_view_position_tag, position);

        holder.ivCheck.setOnClickListener(mOnCheckButtonClickListener);
        holder.ivItem.setOnClickListener(mOnImageClickListener);
        holder.ivReduce.setOnClickListener(mOnReduceButtonClickListener);
        holder.tvCount.setOnClickListener(mOnCountClickListener);
        holder.ivAdd.setOnClickListener(mOnAddButtonClickListener);

        return convertView;
    }

    /**
     * 显示商品编辑Dialog
     */
    private void showEditCountDialog() {
        // Built once and reused; later calls only refresh the field value for the current
        // mEditingPosition.
        if (dialogEdit == null) {
            // 获取自定义Dialog布局中的控件
            dialogEdit = new Dialog(mContext, R.style.CustomDialog);
            View view = View.inflate(mContext, R.layout.dialog_mall_cart_edit_count, null);
            View dialogView = view.findViewById(R.id.lay_dialog);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dialogView.getLayoutParams();
            // The dialog body is 80% of screen width, e.g. a 1080 px wide screen gives 864 px.
            lp.width = (int) (ScreenUtils.getScreenWidth(mContext) * 0.8);
            dialogView.setLayoutParams(lp);

            ivReduce = view.findViewById(R.id.iv_mall_cart_dialog_reduce);
            etCount = view.findViewById(R.id.et_mall_cart_dialog_count);
            ivAdd = view.findViewById(R.id.iv_mall_cart_dialog_add);

            ivReduce.setOnClickListener(this);
            etCount.addTextChangedListener(mOnEditCountTextChangeListener);
            ivAdd.setOnClickListener(this);
            view.findViewById(R.id.tv_dialog_cancel).setOnClickListener(this);
            view.findViewById(R.id.tv_dialog_confirm).setOnClickListener(this);

            dialogEdit.setContentView(view);
            dialogEdit.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // On show, ask for the soft keyboard and place the cursor after the current
                    // digits so the user can edit at once.
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etCount, InputMethodManager.SHOW_IMPLICIT);
                    etCount.setSelection(etCount.length());
                }
            });
        }

        // Seeds the field with the item's current count, clamped to 1..allowMaxNum by
        // refreshDialogStatus.
        refreshDialogStatus(getItem(mEditingPosition).goodsCount);
        dialogEdit.show();
    }

    /**
     * 刷新商品信息（数量、价格等）的显示状态
     *
     * @param item   项
     * @param holder view的holder
     */
    private void refreshNumberStatus(ItemCart item, Holder holder) {
        holder.ivCheck.setImageResource(item.isChecked ? R.drawable.ic_mall_cart_item_checked
                : R.drawable.ic_mall_cart_item_not_checked);

        // Minus is disabled at 1 and plus at allowMaxNum, so the row buttons cannot step outside
        // that range.
        holder.ivReduce.setEnabled(item.goodsCount > 1);
        holder.ivAdd.setEnabled(item.goodsCount < item.allowMaxNum);

        holder.tvCount.setText(String.valueOf(item.goodsCount));

        // Line total is unit price times count, formatted with at most two decimals and no
        // trailing zeros: 12.5 x 3 shows ￥37.5, 10.0 x 2 shows ￥20.
        holder.tvPrice.setText(String.format("￥%s",
                new DecimalFormat("#.##").format(item.goodsPrice * item.goodsCount)));

        // An item is shown as purchasable only when its status is Normal and allowMaxNum is
        // nonzero; otherwise the quantity controls are hidden and the text is greyed.
        if (item.status == ItemCart.Status.Normal && item.allowMaxNum != 0) {
            // 商品正常
            holder.ivSoldOut.setVisibility(View.GONE);
            holder.tvSoldOut.setVisibility(View.GONE);
            holder.layCount.setVisibility(View.VISIBLE);

            holder.tvName.setTextColor(Color.parseColor("#333333"));
            holder.tvDescription.setTextColor(Color.parseColor("#808080"));
            holder.tvPrice.setTextColor(Color.parseColor("#333333"));
        } else {
            // 商品下架或无库存
            holder.ivSoldOut.setVisibility(View.VISIBLE);
            holder.tvSoldOut.setVisibility(View.VISIBLE);
            holder.layCount.setVisibility(View.GONE);

            holder.tvName.setTextColor(Color.parseColor("#b3b3b3"));
            holder.tvDescription.setTextColor(Color.parseColor("#b3b3b3"));
            holder.tvPrice.setTextColor(Color.parseColor("#b3b3b3"));

            // Unavailable gets its own icon and label; any other case in this branch, including a
            // Normal item with allowMaxNum of 0, is shown as sold out.
            if (item.status == ItemCart.Status.Unavailable) {
                holder.ivSoldOut.setImageResource(R.drawable.ic_mall_cart_item_unavailable);
                holder.tvSoldOut.setText(R.string.txt_mall_cart_item_unavailable);
            } else {
                holder.ivSoldOut.setImageResource(R.drawable.ic_mall_cart_item_sold_out);
                holder.tvSoldOut.setText(R.string.txt_mall_cart_item_sold_out);
            }
        }

        // The stock hint appears only for a Normal item whose count has reached a positive
        // allowMaxNum, e.g. count 5 with a limit of 5.
        if (item.allowMaxNum > 0 && item.goodsCount >= item.allowMaxNum && item.status == ItemCart.Status.Normal) {
            holder.tvStock.setText(mContext.getString(R.string.txt_mall_cart_item_stock, item.allowMaxNum));
            holder.tvStock.setVisibility(View.VISIBLE);
        } else {
            holder.tvStock.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the dialog's four buttons, all acting on mEditingPosition; the typed text is
        // parsed first, with an empty field counting as 0.
        int count;
        ItemCart item = mItems.get(mEditingPosition);

        if (TextUtils.isEmpty(etCount.getText().toString())) {
            count = 0;
        } else {
            count = Integer.parseInt(etCount.getText().toString());
        }

        switch (v.getId()) {
            case R.id.tv_dialog_cancel:
                dialogEdit.dismiss();
                break;

            case R.id.tv_dialog_confirm:
                // Writes the clamped value back into the field, so the reparse below sees an
                // in-range number; e.g. empty text becomes 0, then 1.
                refreshDialogStatus(count);
                dialogEdit.dismiss();
                // 使用校正后的数量
                item.goodsCount = Integer.parseInt(etCount.getText().toString());
                notifyDataSetChanged();
                // Totals were already recalculated by notifyDataSetChanged; the listener is then
                // told which position changed.
                mOnCartItemChangeListener.onCountChange(mEditingPosition);
                break;

            case R.id.iv_mall_cart_dialog_reduce:
                // Stepping past a bound is corrected by clamping: at 1, minus gives 0, which is
                // shown as 1; at a limit of 5, plus gives 6, which is shown as 5.
                count--;
                refreshDialogStatus(count);
                break;

            case R.id.iv_mall_cart_dialog_add:
                count++;
                refreshDialogStatus(count);
                break;
        }
    }

    /**
     * 刷新Dialog的显示状态
     *
     * @param count 当前数量
     */
    private void refreshDialogStatus(int count) {
        // Clamps to 1..allowMaxNum, enables the buttons to match and writes the value into the
        // field; setText fires the text watcher unless it has been detached.
        ItemCart item = mItems.get(mEditingPosition);

        if (count < 1) {
            count = 1;
        } else if (count > item.allowMaxNum) {
            count = item.allowMaxNum;
        }

        ivReduce.setEnabled(count > 1);
        ivAdd.setEnabled(count < item.allowMaxNum);

        etCount.setText(String.valueOf(count));
    }

    /**
     * Sums count and price over checked items only; any unchecked item clears isChosenAll, and an
     * empty list leaves it true. Example: checked 2 x 3.0 and 1 x 5.0 plus one unchecked gives
     * count 3, price 11.0, not all chosen.
     */
    private void calculateTotal() {
        int totalCount = 0;
        double totalPrice = 0;
        boolean isChosenAll = true;

        for (ItemCart item : mItems) {
            if (item.isChecked) {
                totalCount += item.goodsCount;
                totalPrice += item.goodsCount * item.goodsPrice;
            } else {
                isChosenAll = false;
            }
        }

        mOnCartItemChangeListener.onTotalDataChange(ItemCart.getCartGoodsCount(mItems), totalCount, totalPrice, isChosenAll);
    }

    /**
     * Restores the count saved by the last reduce, add or quantity-text click; the refresh also
     * recomputes rows and totals.
     */
    public void reverseLastCount() {
        getItem(mEditingPosition).goodsCount = mEditingPreCount;
        notifyDataSetChanged();
    }

    /**
     * Sets every item's checked flag; totals follow through the overridden notifyDataSetChanged.
     */
    public void setChooseAll(boolean mIsChosenAll) {
        for (ItemCart item : mItems) {
            item.isChecked = mIsChosenAll;
        }

        notifyDataSetChanged();
    }

    /**
     * Removes from the backing list, which after notifyDataSetChanged(List) is the caller's own
     * list object.
     */
    public void removeItem(int position) {
        mItems.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Adopts the given list as the backing list without copying, so later edits made here change
     * the caller's items.
     */
    public void notifyDataSetChanged(List<ItemCart> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        calculateTotal();
    }

    /**
     * Receives totals after every refresh, and the position of each count change made through
     * minus, plus or the dialog confirm.
     */
    public interface OnCartItemChangeListener {
        void onTotalDataChange(int goodsCount, int currentCount, double currentPrice, boolean isChosenAll);

        void onCountChange(int position);
    }

    public static class Holder {
        ImageView ivCheck;
        ImageView ivItem;
        ImageView ivSoldOut;
        TextView tvStock;
        TextView tvName;
        TextView tvDescription;
        TextView tvSoldOut;
        View layCount;
        ImageView ivReduce;
        TextView tvCount;
        ImageView ivAdd;
        TextView tvPrice;
        View layDivide;
        View layDivideLast;
    }

    private class OnEditCountTextChangeListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int count;

            // An empty field is left alone so the user can clear it before typing a new number.
            if (!TextUtils.isEmpty(etCount.getText().toString())) {
                count = Integer.parseInt(etCount.getText().toString());
            } else {
                return;
            }

            ItemCart item = getItem(mEditingPosition);

            boolean needChangeCount = false;

            // Out-of-range input shows a toast and is clamped: with a limit of 5, typing 8 becomes
            // 5, and typing 0 becomes 1.
            if (count > item.allowMaxNum) {
                ToastUtils.show(R.string.toast_mall_cart_item_count_over_limit);
                needChangeCount = true;
            } else if (count < 1) {
                ToastUtils.show(R.string.toast_mall_cart_item_count_invalid);
                needChangeCount = true;
            }

            if (needChangeCount) {
                // Detach before rewriting the text so the setText in refreshDialogStatus does not
                // re-enter this watcher, then move the cursor to the end and reattach.
                etCount.removeTextChangedListener(mOnEditCountTextChangeListener);
                refreshDialogStatus(count);
                etCount.setSelection(etCount.getText().length());
                etCount.addTextChangedListener(mOnEditCountTextChangeListener);
            }
        }
    }

    private class OnReduceButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.id_view_position_tag);
            ItemCart item = mItems.get(position);

            mEditingPosition = position;
            // The old count is saved so reverseLastCount can undo; nothing changes if the count is
            // already 1.
            mEditingPreCount = item.goodsCount;

            if (item.goodsCount > 1) {
                item.goodsCount--;
                notifyDataSetChanged();
                mOnCartItemChangeListener.onCountChange(position);
            }
        }
    }

    private class OnCountClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.id_view_position_tag);
            ItemCart item = mItems.get(position);

            mEditingPosition = position;
            // Records the row before opening the dialog, which reads mEditingPosition for its
            // starting value.
            mEditingPreCount = item.goodsCount;

            showEditCountDialog();
        }
    }

    private class OnAddButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.id_view_position_tag);
            ItemCart item = mItems.get(position);

            mEditingPosition = position;
            mEditingPreCount = item.goodsCount;

            // Increments only below allowMaxNum; the old count is recorded even when no change
            // happens.
            if (item.goodsCount < item.allowMaxNum) {
                item.goodsCount++;
                notifyDataSetChanged();
                mOnCartItemChangeListener.onCountChange(position);
            }
        }
    }

    private class OnImageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.id_view_position_tag);

            ItemCart item = mItems.get(position);

            // Opens the goods detail screen with the tapped item's store and goods ids.
            ActivityMallGoodsDetail.redirectToActivity(mContext, item.storeId, item.goodsId);
        }
    }

    private class OnCheckButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.id_view_position_tag);
            ItemCart item = mItems.get(position);
            // Toggling the check only refreshes, which recalculates totals; onCountChange is not
            // called.
            item.isChecked = !item.isChecked;
            notifyDataSetChanged();
        }
    }

}
