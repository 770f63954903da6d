package com.lordanix.xqw.utils;

import android.os.Environment;

import com.lordanix.xqw.R;

public class Constants {
	/** The back end's base address, ending in "/"; the setting xqw.domain points it at another host. */
	public static final String DOMAIN = System.getProperty("xqw.domain", "http://localhost:18765/");
	/** The host of pictures and pages; relative picture paths start with "/". */
	public static final String PIC_DOMAIN = System.getProperty("xqw.picDomain", "http://localhost:18765");

	private static final String SD_ROOT = Environment.getExternalStorageDirectory().getPath() + "/xqw/";
	public static final String sdCachePath = SD_ROOT + "download/";
	public static final String picCachePath = SD_ROOT + "pic/";
	public static final String errorLogPath = SD_ROOT + "log";

	/** The picture that the last survey opened offers for sharing. */
	public static String SHARE_IMG_PATH = "";
	public static boolean isNewExclusiveUrlStr = false;

	/** The bars of a poll's results, one colour per option in turn. */
	public static final int[] PROCESSBAR_VOTE_COLOR = { R.drawable.vote_red,
			R.drawable.vote_yellow, R.drawable.vote_green, R.drawable.vote_bule };
}
