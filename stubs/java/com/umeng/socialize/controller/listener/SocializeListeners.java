/*
 * Stand-in for the Umeng social share SDK's SocializeListeners (outside code that no registry serves): the
 * listener of a post.
 */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

	public interface SnsPostListener {
		/** The post starts. */
		void onStart();

		/** The post ended; stCode 200 means it was shared. */
		void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity);
	}
}
