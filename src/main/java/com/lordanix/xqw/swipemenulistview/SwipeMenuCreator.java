/*
 * Single-method callback that receives a SwipeMenu through create.
 */
package com.lordanix.xqw.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);

}
