package com.lordanix.xqw.utils;

import android.os.Environment;

import com.lordanix.xqw.R;

public class Constants {
	/** The back end on this machine, at the port of the setting xqw.port. */
	private static final String HOST = "http://localhost:" + System.getProperty("xqw.port", "18765");
	/** The back end's base address, ending in "/"; the setting xqw.domain points it at another host. */
	public static final String DOMAIN = System.getProperty("xqw.domain", HOST + "/");
	/** The host of pictures and pages; relative picture paths start with "/" (setting xqw.picDomain). */
	public static final String PIC_DOMAIN = System.getProperty("xqw.picDomain", HOST);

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
