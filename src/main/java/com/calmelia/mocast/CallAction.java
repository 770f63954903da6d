/*
 * Calls the target number when the ad is clicked. It tries a direct CALL intent first. If starting
 * that throws, for instance without call permission, a DIAL intent opens the dialer instead.
 * Returns false only for a null context or when both attempts throw.
 */
package com.calmelia.mocast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.xml.sax.Attributes;

public final class CallAction extends ClickAction {
  public CallAction() {
  }

  @Override
  final void onText(String name, String content) {
  }

  @Override
  final void onStartTag(String name, Attributes attributes) {
  }

  @Override
  final boolean execute(Context context, ConfigFile configFile) {
    if (context == null) {
      return false;
    }
    boolean started = true;
    try {
      Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + this.target));
      intent.addFlags(268435456);
      context.startActivity(intent);
    } catch (Exception e) {
      try {
        // The DIAL intent is started without the extra flag added to the CALL intent.
        context.startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:" + this.target)));
      } catch (Exception e2) {
        e2.printStackTrace();
        started = false;
      }
    }
    return started;
  }
}
