/*
 * Creates a configured HTTP client, runs single GET or POST requests against the host taken from a
 * URL and returns the response entity, and reads device network state. getLocation lazily creates
 * one static LocationTracker shared by every instance and posts a LocationTask to this instance's
 * handler to refresh it. getInstance keeps one instance, fixing the handler given on the first
 * call.
 */
package com.brivono;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * HTTP and device network helpers.
 */
public final class NetworkHelper
{

	/**
	 * tracker
	 */
	static LocationTracker locator;
	Handler handler;
	private static NetworkHelper instance;

	/**
	 * constructor
	 * 
	 * @param handler
	 *            update tracker
	 */
	private NetworkHelper(Handler handler)
	{
		this.handler = handler;
	}

	public static NetworkHelper getInstance(Handler handler)
	{
		if (instance == null)
			instance = new NetworkHelper(handler);
		return instance;
	}

	/**
	 * get entity
	 * 
	 * @param client
	 * @param url
	 * @return HttpEntity
	 * @throws HttpException
	 */
	public static HttpEntity httpGet(HttpClient client, String url) throws HttpException
	{
		// A status other than 200 throws HttpException with code 1044483. HttpException extends
		// Throwable, not Exception, so the catch below does not wrap it again. URI, connection and
		// I/O failures are wrapped with code 1044484 and the original exception as cause.
		try
		{
			URI uri = new URI(url);
			HttpRequest request = new HttpGet(url);
			// A port of -1 (none in the URL) falls back to the scheme default. The scheme is
			// taken from the URL.
			HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			// Copying the client's params onto the request carries its timeouts and redirect
			// setting.
			request.setParams(client.getParams());
			HttpResponse response = client.execute(host, request);

			StatusLine line = response.getStatusLine();
			Log.i("SampleSdk", url + " StatusLine is " + line);
			if (line.getStatusCode() == 200)
			{
				return response.getEntity();
			} else
			{
				throw new HttpException(1044483, "HTTP error: " + line.getReasonPhrase());
			}
		} catch (Exception e)
		{
			throw new HttpException(e);
		}
	}

	/**
	 * 
	 * @param client
	 * @param url
	 * @param contentEntity
	 * @return HttpEntity
	 * @throws HttpException
	 */
	public static HttpEntity httpPost(HttpClient client, String url, HttpEntity contentEntity)
			throws HttpException
	{
		// The result stays null when an ordinary Exception is caught and logged. The
		// HttpExceptions for a non-200 status or an empty entity are Throwables outside that
		// catch, so they reach the caller.
		HttpEntity entity = null;
		try
		{
			URI uri = new URI(url);
			HttpPost request = new HttpPost(url);
			request.setEntity(contentEntity);
			// Unlike httpGet, the scheme is always http, whatever the URL says, and a missing port
			// (-1) falls back to that scheme's default.
			HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), "http");
			request.setParams(client.getParams());
			HttpResponse response = client.execute(host, request);

			StatusLine line = response.getStatusLine();

			Log.i("SampleSdk", url + " StatusLine is " + line);
			if (line.getStatusCode() == 200)
			{
				entity = response.getEntity();
				if (entity == null)
				{
					throw new HttpException(1044484, "intent error, response entity is null.");
				}
			} else
			{
				throw new HttpException(1044483, "HTTP error: " + line.getReasonPhrase());
			}
		} catch (Exception err)
		{
			Logger.logError(err);
		}
		return entity;
	}

	/**
	 * Create an HTTP Client
	 * 
	 * @return
	 */
	public static HttpClient createHttpClient()
	{
		// The connect and socket read timeouts are both 20 seconds, and redirects are followed.
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
		HttpConnectionParams.setSoTimeout(params, 20 * 1000);
		HttpClientParams.setRedirecting(params, true);
		return new DefaultHttpClient(params);
	}

	/**
	 * Returns the last known location, or null without the coarse location permission.
	 * 
	 * @param context
	 * @return
	 */
	public final Location getLocation(Context context)
	{
		Location location = null;
		try
		{
			// The check reads the permissions the manifest requests, not runtime grants. A
			// manifest that requests none leaves requestedPermissions null, and the exception that
			// follows also returns null.
			boolean havePermission = false;
			PackageManager pm = context.getPackageManager();
			PackageInfo basicInfo = pm.getPackageInfo(context.getPackageName(), 0);
			PackageInfo packageinfo = pm.getPackageInfo(basicInfo.packageName, PackageManager.GET_PERMISSIONS);
			String[] permission = packageinfo.requestedPermissions;
			for (String name : permission)
			{
				if (name.equalsIgnoreCase("android.permission.ACCESS_COARSE_LOCATION"))
				{
					havePermission = true;
					break;
				}
			}
			if (!havePermission)
			{
				return location;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return location;
		} catch (Throwable e)
		{
			return location;
		}

		// The tracker is static, so only the first getLocation on any instance creates it and
		// posts the refresh; later calls read the existing tracker.
		if (locator == null)
		{
			locator = new LocationTracker(context, handler);
			handler.post(new LocationTask(this));
		}

		location = locator.getLocation();
		return location;
	}

	/**
	 * Whether Wi-Fi is enabled
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiEnabled(Context context)
	{
		try
		{
			if (context == null)
				return false;

			WifiManager wifiMgr = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// Only WIFI_STATE_ENABLED counts, so the enabling and disabling states return false,
			// as do a null context and any exception.
			return (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
