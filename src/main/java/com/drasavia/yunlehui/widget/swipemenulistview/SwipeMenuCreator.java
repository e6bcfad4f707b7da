/*
 * Callback contract: implementers receive a SwipeMenu and populate it in create.
 */
package com.drasavia.yunlehui.widget.swipemenulistview;

public interface SwipeMenuCreator {

	public void create(SwipeMenu menu);

}
