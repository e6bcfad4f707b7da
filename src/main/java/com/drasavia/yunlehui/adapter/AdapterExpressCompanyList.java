/*
 * Shows express companies with a mark on the selected one. Selection lives in each item's
 * isSelectedExpressCompany flag, which resetExpressCompanySelectedStatus rewrites before
 * redrawing.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemExpressCompany;

import java.util.ArrayList;
import java.util.List;

public class AdapterExpressCompanyList extends BaseAdapter{

	private Context mContext;
	private List<ItemExpressCompany> mItems;
	
	public AdapterExpressCompanyList(Context context){
		mContext = context;
		mItems = new ArrayList<ItemExpressCompany>();
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ItemExpressCompany getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemExpressCompany itemExpressCompany = getItem(position);
		ViewHolder holder = null;
		if(convertView==null){
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_express_company_list, null);
			holder.tvExpressCompanyName = (TextView) convertView.findViewById(R.id.tv_express_company_name);
			holder.ivExpressCompanySelected = (ImageView) convertView.findViewById(R.id.iv_express_company_selected);
			convertView.setTag(holder);
		}
		// Read back from the tag on both paths, so a new row and a recycled one are bound the same
		// way.
		holder = (ViewHolder) convertView.getTag();
		holder.tvExpressCompanyName.setText(itemExpressCompany.expressCompanyName);
		// INVISIBLE keeps the mark's space, so names line up whether or not they are selected.
		holder.ivExpressCompanySelected.setVisibility(itemExpressCompany.isSelectedExpressCompany
				?View.VISIBLE
				:View.INVISIBLE);
		return convertView;
	}

	public void notifyDataSetChange(List<ItemExpressCompany> listData){
		mItems.clear();
		mItems.addAll(listData);
		notifyDataSetChanged();
	}
	
	/**
	 * Selects only selectedPosition and clears the rest; a position outside 0 to size-1, such as
	 * -1, leaves none selected. The flags are set on the item objects themselves, which are the
	 * same objects the caller passed in.
	 */
	public void resetExpressCompanySelectedStatus(int selectedPosition){
		for (int i = 0; i < mItems.size(); i++) {
			mItems.get(i).isSelectedExpressCompany = (i==selectedPosition);
		}
		notifyDataSetChanged();
	}
	
	class ViewHolder{
		TextView tvExpressCompanyName;
		ImageView ivExpressCompanySelected;
	}
}
