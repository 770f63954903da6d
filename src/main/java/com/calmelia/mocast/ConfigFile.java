/*
 * Holds one parsed ad. AdManager2's ConfigHandler fills its fields while reading the server's XML,
 * and downloadResource unpacks the package into the directory named by getResourceDir.
 * prepareResources writes an Html page into that same directory.
 */
package com.calmelia.mocast;

import android.app.Activity;

import java.util.HashMap;

import com.brivono.SystemUtil;

/**
 * One ad as the ad server described it (see AdManager2): its ids, creative, click action and
 * tracking addresses. Its files live under SystemUtil.getStoragePath() + "/" + getResourceDir().
 */
final class ConfigFile {

	/**
	 * The ad server's base address, ending in "/": "ad/" on this machine at the port of the setting xqw.port (as
	 * utils/Constants does); the setting xqw.adServer points it at another host.
	 */
	static final String AD_SERVER = System.getProperty("xqw.adServer",
			"http://localhost:" + System.getProperty("xqw.port", "18765") + "/ad/");
	/** The publisher id sent with every request and landing page; the setting xqw.adPublisherId. */
	static final String PUBLISHER_ID = System.getProperty("xqw.adPublisherId", "YOUR_PUBLISHER_ID");

	/**
	 * How the creative is shown. Html: the page text came with the config and is written to
	 * getFileName() by prepareResources. LocalHtml: getFileName() from the downloaded package's res/.
	 * Localimage: the image in the downloaded package's res/.
	 */
	enum ResType {
		/**
		 * ConfigHandler picks a constant by comparing the res element's type attribute with these
		 * names, ignoring case.
		 */
		Html("index.html"), LocalHtml("index.html"), Localimage(null);

		private String fileName;

		ResType(String fileName) {
			this.fileName = fileName;
		}

		String getFileName() {
			return fileName;
		}
	}

	/** "adid" and "cid" (the creative's id). */
	HashMap params = new HashMap();
	ResType resType;
	boolean showLogo;
	ClickAction clickAction;
	TrackParser tracks = new TrackParser();
	/** The page of an Html creative. */
	HtmlContent html;
	/** Third-party tracking in SendTrack's JSON, or null. */
	String huaweiTracks;
	private AdResource adResource = new AdResource();

	/**
	 * The creative package: path is its download address, idText its width in pixels.
	 */
	AdResource getAdResource() {
		return adResource;
	}

	String getResourceDir() {
		// adid 1001 and cid 2001 give "1001_2001"; a missing id appears as "null", because string
		// concatenation prints a null value that way.
		return params.get("adid") + "_" + params.get("cid");
	}

	/**
	 * Writes an Html creative's page into the resource dir, where BannerLoader looks it up.
	 */
	void prepareResources(Activity activity) {
		String dir = SystemUtil.getStoragePath(activity) + "/" + getResourceDir();
		// Meaningful only for an Html creative: html must have been parsed, and the file name is
		// index.html. getBytes uses the platform's default charset.
		SystemUtil.saveFile(activity, dir, resType.getFileName(), html.content.getBytes());
	}
}
