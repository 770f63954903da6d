/*
 * Opens the messaging app addressed to target with a prefilled body. onText stores the text of a
 * content element as body, so that element must be parsed before execute runs; otherwise the body
 * extra is null.
 */
package com.calmelia.mocast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.xml.sax.Attributes;

public final class SmsAction extends ClickAction {
  @Override
  final void onText(String name, String content) {
    if (name.equals("content")) {
      this.body = content;
    }
  }

  @Override
  final void onStartTag(String name, Attributes attributes) {
  }

  @Override
  final boolean execute(Context context, ConfigFile configFile) {
    Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + this.target));
    intent.putExtra("sms_body", this.body);
    context.startActivity(intent);
    return true;
  }
}
