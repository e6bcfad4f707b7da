/*
 * List adapter base; every position allows swiping unless a subclass overrides the check.
 */
package com.drasavia.yunlehui.widget.swipemenulistview;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {
	public boolean getSwipEnableByPosition(int position){
		return true;
	}

}
