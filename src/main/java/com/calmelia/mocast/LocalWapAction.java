/*
 * Opens a local web page for a localwap click. execute builds a file URL pointing to
 * wap/hdtmobileindex.html inside the config's resource directory under the storage path. It opens
 * that URL in the in-app browser with the ad view's browserExtra. Returns false for a null
 * context, a collected ad view, or an exception while opening.
 */
package com.calmelia.mocast;

import android.content.Context;

import com.brivono.SystemUtil;

import java.io.File;
import java.util.HashMap;

import org.xml.sax.Attributes;

public final class LocalWapAction extends ClickAction {
  public LocalWapAction() {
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
    boolean result = false;
    if (context == null) {
      return false;
    }
    IMochaAdView adView = (IMochaAdView) this.adViewRef.get();
    if (adView == null) {
      return false;
    }

      SystemUtil.getInstance();
      // configFile supplies the resource directory and must be non-null here.
      String fileUrl = "file://" + SystemUtil.getStoragePath(context) + File.separator + configFile.getResourceDir()
          + "/wap/hdtmobileindex.html";

    if (fileUrl == null || fileUrl.length() <= 0) {
      return false;
    }
    fileUrl.trim();
    if (fileUrl.length() <= 0 || fileUrl.length() <= 0) {
      return false;
    }
    try {
      SystemUtil.getInstance();
      // Opens through the activity held by adViewRef, not the context passed in. An exception
      // leaves result false.
      result = SystemUtil.openBrowserActivity((Context) adView.activityRef.get(), fileUrl,
          adView.browserExtra);
    } catch (Exception e) {
    }
    return result;
  }
}
