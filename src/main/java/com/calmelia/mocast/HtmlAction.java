/*
 * Action for the html click type. It reads nothing from nested tags, and execute always returns
 * false, so the click goes unhandled.
 */
package com.calmelia.mocast;

import android.content.Context;

import org.xml.sax.Attributes;

public final class HtmlAction extends ClickAction {

  @Override
  final void onText(String name, String content) {
  }

  @Override
  final void onStartTag(String name, Attributes attributes) {
  }

  @Override
  final boolean execute(Context context, ConfigFile configFile) {
    return false;
  }
}
