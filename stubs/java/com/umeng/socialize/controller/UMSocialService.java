/*
 * Stand-in for the Umeng social share SDK's UMSocialService (outside code that no registry serves): the share
 * controller. It keeps one share content per platform; postShare delivers the post to its listener as a device
 * would once the platform's app has shared it (onStart at once, then onComplete with 200 on the main thread),
 * and keeps every post so a test can read what was shared.
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.BaseShareContent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {

	/** One post: the platform and the content set for it (null when none was set). */
	public static class Post {
		public final SHARE_MEDIA platform;
		public final BaseShareContent content;

		Post(SHARE_MEDIA platform, BaseShareContent content) {
			this.platform = platform;
			this.content = content;
		}
	}

	private final SocializeEntity entity;
	private final Map<SHARE_MEDIA, BaseShareContent> contents = new EnumMap<SHARE_MEDIA, BaseShareContent>(
			SHARE_MEDIA.class);
	private final List<Post> posts = new ArrayList<Post>();

	UMSocialService(String descriptor) {
		entity = new SocializeEntity(descriptor);
	}

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	/** Sets the content shared on the content's platform. */
	public synchronized void setShareMedia(BaseShareContent content) {
		contents.put(content.getTargetPlatform(), content);
	}

	public void postShare(Context context, final SHARE_MEDIA platform, final SnsPostListener listener) {
		synchronized (this) {
			posts.add(new Post(platform, contents.get(platform)));
		}
		listener.onStart();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(platform, 200, entity);
			}
		});
	}

	/** The posts made so far, oldest first. */
	public synchronized List<Post> getPosts() {
		return new ArrayList<Post>(posts);
	}
}
