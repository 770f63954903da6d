/*
 * Turns a registered ad view into a GET to the ad server, parses the XML answer with SAX into a
 * ConfigFile, then fetches the creative's zip and unpacks it into that ad's resource directory.
 * Views are found by key in adViewWindows through weak references, so a collected view or activity
 * makes a request yield nothing. requestAd comes first, because downloadResource reads the package
 * address and the directory name out of the ConfigFile it returns. Both methods block on the
 * network and the disk, and each opens its own HttpClient and shuts it down when done.
 */
package com.calmelia.mocast;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.brivono.HttpException;
import com.brivono.Logger;
import com.brivono.NetworkHelper;
import com.brivono.SystemUtil;

/**
 * Keeps the live ad views by key, asks the ad server (ConfigFile.AD_SERVER) for an ad, parses the
 * answer into a ConfigFile and downloads its creative package.
 *
 * The request is a GET of AD_SERVER + "getad?" with the publisher, device, screen, banner size,
 * location and test-mode parameters. The answer is XML:
 * <pre>
 * &lt;ad&gt;
 *   &lt;adid&gt;1001&lt;/adid&gt; &lt;cid&gt;2001&lt;/cid&gt; &lt;logo&gt;1&lt;/logo&gt; &lt;refresh&gt;30&lt;/refresh&gt;
 *   &lt;res type="Localimage|LocalHtml|Html" width="640" url="http://.../2001.zip"/&gt;
 *   &lt;html&gt;page of an Html creative&lt;/html&gt;
 *   &lt;clk type="browser" target=".."&gt;&lt;url os="2" value=".."/&gt;&lt;content&gt;..&lt;/content&gt;&lt;/clk&gt;
 *   &lt;tracks&gt;&lt;track type="sm_imp"&gt;url\nurl&lt;/track&gt;..&lt;/tracks&gt;
 *   &lt;huawei&gt;{"tracks":[..]}&lt;/huawei&gt;
 * &lt;/ad&gt;
 * </pre>
 * Any other root (e.g. &lt;noad/&gt;) means there is no ad now.
 */
final class AdManager2 {

	/**
	 * Created by the first IMochaAdView constructor and shared by every later view, so all views
	 * use one map and one scheduler.
	 */
	static AdManager2 instance;

	/** adViewKey -> WeakReference of the IMochaAdView. */
	HashMap adViewWindows = new HashMap();
	/** Runs the ad views' requests and refreshes, one at a time. */
	ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	AdManager2() {
	}

	static String getImei(Context context) {
		return SystemUtil.getInstance().getImei(context);
	}

	/**
	 * Asks the ad server for the ad view's next ad. Returns null when the view is gone or the
	 * server has no ad; a failed request or an unreadable answer throws.
	 */
	final ConfigFile requestAd(String adViewKey) throws Exception {
		// A key that was never registered, or that IMochaAdView.destroy removed, is logged and
		// gives null; a collected view or activity gives null silently, so callers treat all three
		// as no ad.
		WeakReference adViewRef = (WeakReference) adViewWindows.get(adViewKey);
		if (adViewRef == null) {
			Logger.logErrorMessage("request ad fail, weakAdViewWindow is null");
			return null;
		}
		IMochaAdView adView = (IMochaAdView) adViewRef.get();
		if (adView == null) {
			return null;
		}
		Activity activity = (Activity) adView.activityRef.get();
		if (activity == null) {
			return null;
		}
		String url = ConfigFile.AD_SERVER + "getad?" + requestParams(adView, activity);
		Logger.logVerbose();
		// The outer finally shuts this client's connection manager down even when the GET or the
		// parse throws.
		HttpClient client = NetworkHelper.createHttpClient();
		try {
			HttpEntity entity;
			try {
				// An HttpException from the GET is rethrown as an IOException whose message
				// carries its code, with the original exception as the cause.
				entity = NetworkHelper.httpGet(client, url);
			} catch (HttpException e) {
				throw new IOException("request ad fail, code " + e.code, e);
			}
			ConfigFile configFile = new ConfigFile();
			ConfigHandler handler = new ConfigHandler(configFile, adViewRef);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which every ConfigHandler
			// callback compares against; without it localName may arrive empty and nothing would
			// match.
			factory.setNamespaceAware(true);
			InputStream in = entity.getContent();
			try {
				// Malformed XML, or refresh text that Long.parseLong rejects, throws out of here
				// and out of requestAd; the stream is closed either way.
				factory.newSAXParser().parse(in, handler);
			} finally {
				in.close();
			}
			if (!handler.adFound) {
				return null;
			}
			// Only a positive value replaces the interval: a refresh element of 45 sets updateTime
			// to 45, while 0, a negative number or no refresh element keeps the old one.
			if (handler.refreshTime > 0) {
				adView.updateTime = handler.refreshTime;
			}
			return configFile;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Downloads the creative package (a zip) and unpacks it into the config's resource dir,
	 * replacing what was there. A config without a package address has nothing to download.
	 */
	final void downloadResource(String adViewKey, ConfigFile configFile) throws HttpException {
		// path holds the url attribute of the res element; it is null when the answer had no such
		// attribute.
		String packageUrl = configFile.getAdResource().path;
		if (packageUrl == null) {
			return;
		}
		WeakReference adViewRef = (WeakReference) adViewWindows.get(adViewKey);
		IMochaAdView adView = adViewRef == null ? null : (IMochaAdView) adViewRef.get();
		Activity activity = adView == null ? null : (Activity) adView.activityRef.get();
		// Unlike requestAd, a missing view or activity is an error here, because the storage path
		// needs the activity as context.
		if (activity == null) {
			throw new HttpException(new IOException("download resource fail, activity is null"));
		}
		String dir = SystemUtil.getStoragePath(activity) + "/" + configFile.getResourceDir();
		HttpClient client = NetworkHelper.createHttpClient();
		try {
			HttpEntity entity = NetworkHelper.httpGet(client, packageUrl);
			// The old files are cleared only after the GET has returned, so a failed request
			// leaves the previous creative in place; a failure during unpacking leaves the
			// directory partly filled.
			SystemUtil.getInstance().clearDirectory(dir);
			unpack(entity.getContent(), dir);
		} catch (IOException e) {
			throw new HttpException(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Writes each entry of the zip stream under dir and closes the stream when done or on failure.
	 */
	private static void unpack(InputStream in, String dir) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		try {
			byte[] buffer = new byte[4096];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				// The entry's canonical path must start with dir plus a separator. With dir
				// /s/1001_2001, an entry ../x resolves to /s/x and is refused, and the separator
				// also refuses a sibling such as /s/1001_2001b.
				if (!file.getCanonicalPath().startsWith(new File(dir).getCanonicalPath() + File.separator)) {
					throw new IOException("unpack fail, entry outside resource dir: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent directories are made for every file, because a zip need not list its
				// directories as entries of their own.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					int count;
					// read returns -1 at the end of the current entry, not at the end of the
					// archive, so this loop copies exactly one file.
					while ((count = zip.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * pid, package, sdk, uid, imei, mac, model, os, osv, operator, net, sw, sh, w, h, gps, test.
	 */
	private static String requestParams(IMochaAdView adView, Activity activity) throws IOException {
		// Parameters go out in the order listed above; appendParam URL-encodes each value and
		// sends a null value as empty.
		SystemUtil util = SystemUtil.getInstance();
		BannerAdWebView banner = (BannerAdWebView) adView.adWebView;
		StringBuffer sb = new StringBuffer();
		appendParam(sb, "pid", adView.publisherId);
		appendParam(sb, "package", activity.getPackageName());
		appendParam(sb, "sdk", SystemUtil.version);
		appendParam(sb, "uid", util.getUniqueId(activity));
		appendParam(sb, "imei", getImei(activity));
		appendParam(sb, "mac", util.getMacAddress(activity));
		appendParam(sb, "model", SystemUtil.getDeviceModel());
		appendParam(sb, "os", "android");
		appendParam(sb, "osv", SystemUtil.getOsVersion());
		appendParam(sb, "operator", SystemUtil.getSimOperator2(activity));
		appendParam(sb, "net", NetworkHelper.isWifiEnabled(activity) ? "wifi" : "mobile");
		// sw and sh are the short and long sides, so they don't swap when the device is turned.
		appendParam(sb, "sw", String.valueOf(util.getShortSide(activity)));
		appendParam(sb, "sh", String.valueOf(util.getLongSide(activity)));
		appendParam(sb, "w", String.valueOf((int) banner.bannerWidth));
		appendParam(sb, "h", String.valueOf((int) banner.bannerHeight));
		// When no location is known, gps stays empty and the parameter is still sent.
		String gps = "";
		Location location = NetworkHelper.getInstance(adView.handler).getLocation(activity);
		if (location != null) {
			// Locale.US fixes the decimal point as '.', and the pattern gives at least one integer
			// digit and exactly ten decimals: longitude 12.5 and latitude -3.25 become
			// "12.5000000000,-3.2500000000".
			DecimalFormat decimalFormat = new DecimalFormat("######0.0000000000", new DecimalFormatSymbols(Locale.US));
			gps = decimalFormat.format(location.getLongitude()) + "," + decimalFormat.format(location.getLatitude());
		}
		appendParam(sb, "gps", gps);
		appendParam(sb, "test", adView.testMode ? "1" : "0");
		return sb.toString();
	}

	/**
	 * Pairs are joined with '&' after the first; UTF-8 encoding turns "a b&c" into "a+b%26c". The
	 * throws clause covers UnsupportedEncodingException, which is a subclass of IOException.
	 */
	private static void appendParam(StringBuffer sb, String name, String value) throws IOException {
		if (sb.length() > 0) {
			sb.append('&');
		}
		sb.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}

	/**
	 * Reads the ad XML into a ConfigFile. The click action gets the tags and texts inside clk; the
	 * track parser gets every tag with its parent's name.
	 */
	private static final class ConfigHandler extends DefaultHandler {
		final ConfigFile configFile;
		final WeakReference adViewRef;
		/**
		 * Stack of the currently open element names; when it is empty, the element being started
		 * is the root.
		 */
		final ArrayList names = new ArrayList();
		/**
		 * Cleared at every start and end tag, so only a leaf element's text survives whole; an
		 * html page must therefore arrive as escaped text or CDATA to be kept entire.
		 */
		final StringBuffer text = new StringBuffer();
		boolean adFound;
		/**
		 * True between the opening and closing clk tags; while set, inner tags and texts go to the
		 * click action instead of the branches below.
		 */
		boolean inClick;
		/**
		 * Stays 0 when the answer has no refresh element, which requestAd reads as keeping the
		 * current interval.
		 */
		long refreshTime;

		ConfigHandler(ConfigFile configFile, WeakReference adViewRef) {
			this.configFile = configFile;
			this.adViewRef = adViewRef;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Only a root element named ad sets adFound; an ad element nested under another root
			// does not count.
			if (names.isEmpty() && localName.equals("ad")) {
				adFound = true;
			}
			if (localName.equals("clk")) {
				// Each clk element replaces any earlier click action, and the inner tags that
				// follow go to this new one.
				configFile.clickAction = ClickAction.create(localName, attributes, adViewRef);
				inClick = true;
			} else if (inClick) {
				configFile.clickAction.onStartTag(localName, attributes);
			} else if (localName.equals("res")) {
				// The type attribute is matched against the ResType names ignoring case, so
				// "localhtml" picks LocalHtml; an unknown or missing type leaves resType
				// unchanged.
				String type = attributes.getValue("type");
				ConfigFile.ResType[] types = ConfigFile.ResType.values();
				for (int i = 0; i < types.length; i++) {
					if (types[i].name().equalsIgnoreCase(type)) {
						configFile.resType = types[i];
					}
				}
				AdResource resource = configFile.getAdResource();
				resource.idText = attributes.getValue("width");
				resource.path = attributes.getValue("url");
			}
			TrackParser.readTrackType(localName, attributes);
			// The name is pushed only after the checks above, so names.isEmpty() in them still
			// means the root.
			names.add(localName);
			text.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Pops this element; the new top, if any, is its parent, e.g. "tracks" when a track
			// element closes.
			names.remove(names.size() - 1);
			String parent = names.isEmpty() ? "" : (String) names.get(names.size() - 1);
			String content = text.toString().trim();
			text.setLength(0);
			if (localName.equals("clk")) {
				inClick = false;
			} else if (inClick) {
				configFile.clickAction.onText(localName, content);
			}
			// Every element is offered to the track parser together with its parent's name,
			// whatever else happens to it.
			configFile.tracks.addTrackUrls(localName, parent, content);
			if (localName.equals("adid") || localName.equals("cid")) {
				configFile.params.put(localName, content);
			} else if (localName.equals("logo")) {
				// Only the exact text 1 shows the logo; "0", "true" or empty text hide it.
				configFile.showLogo = "1".equals(content);
			} else if (localName.equals("refresh")) {
				refreshTime = Long.parseLong(content);
			} else if (localName.equals("html") && !inClick) {
				configFile.html = new HtmlContent();
				configFile.html.content = content;
			} else if (localName.equals("huawei")) {
				// This element's JSON text is stored raw; IMochaAdView hands it to
				// SendTrack.sendTrack on impression and on click.
				configFile.huaweiTracks = content;
			}
		}
	}
}
