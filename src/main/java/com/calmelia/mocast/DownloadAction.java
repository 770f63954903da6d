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
    boolean z = false;
    if (context == null) {
      return false;
    }
    IMochaAdView adView = (IMochaAdView) this.adViewRef.get();
    if (adView == null) {
      return false;
    }
    String str = (String) this.urls.get("2");
    if (str == null || str.length() <= 0) {
      str = (String) this.urls.get("0");
    }
    if (str == null || str.length() <= 0) {
      return false;
    }
    str.trim();
    if (str.length() <= 0 || str.length() <= 0) {
      return false;
    }
    try {
      URL url = new URL(str);
      new FileDownloader(context, url, adView.handler).start2();
      z = true;
    } catch (MalformedURLException e) {
      e.printStackTrace();
      z = false;
    }
    return z;
  }
}
