/*
 * Starts a file download for a download-type ad action. URLs from url tags are stored by their os
 * attribute. execute picks entry "2", or else "0", and hands the parsed URL to a FileDownloader
 * along with the ad view's handler. Returns false for a null context, a collected ad view, no URL
 * or a malformed URL.
 */
package com.calmelia.mocast;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.xml.sax.Attributes;

public final class DownloadAction extends ClickAction {
  public DownloadAction() {
  }

  HashMap urls = new HashMap();

  @Override
  final void onText(String name, String content) {
  }

  @Override
  final void onStartTag(String name, Attributes attributes) {
    if (name.equals("url") && attributes.getLength() >= 2) {
      this.urls.put(attributes.getValue("os"), attributes.getValue("value"));
    }
  }

  @Override
  final boolean execute(Context context, ConfigFile configFile) {
    boolean started = false;
    if (context == null) {
      return false;
    }
    IMochaAdView adView = (IMochaAdView) this.adViewRef.get();
    if (adView == null) {
      return false;
    }
    String urlText = (String) this.urls.get("2");
    if (urlText == null || urlText.length() <= 0) {
      urlText = (String) this.urls.get("0");
    }
    if (urlText == null || urlText.length() <= 0) {
      return false;
    }
    urlText.trim();
    if (urlText.length() <= 0 || urlText.length() <= 0) {
      return false;
    }
    try {
      URL url = new URL(urlText);
      // true means only that start2 was called without a malformed-URL error.
      new FileDownloader(context, url, adView.handler).start2();
      started = true;
    } catch (MalformedURLException e) {
      e.printStackTrace();
      started = false;
    }
    return started;
  }
}
