/*
 * Base class for the actions an ad click runs, built from a clk element's attributes. create picks
 * the subclass from the type attribute and copies bg, jump and target into it. Subclasses then
 * receive nested start tags and text through onStartTag and onText. execute performs the action
 * using the weakly referenced ad view.
 */
package com.calmelia.mocast;

import android.content.Context;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public abstract class ClickAction {
  /**
   * Ad view reference
   */
  WeakReference adViewRef;

  String background;

  String body;

  /**
   * Parsed from jump with Integer.parseInt; a non-numeric value throws out of create.
   */
  int jumpType;

  String target;

  /**
   * The raw type attribute value, kept even for unknown types that map to FallbackClickAction.
   */
  String type = "";

  /**
   * Attributes are read in document order. bg, jump or target seen before type are set on a
   * FallbackClickAction; a later type builds the real subclass and copies those values across. For
   * example, <clk target="123" type="call"> yields a CallAction with target 123. A name other than
   * clk, or null attributes, yields a FallbackClickAction.
   */
  static ClickAction create(String name, Attributes attributes, WeakReference reference) {
    ClickAction clickAction = null;
    if (name.equals("clk")) {
      if (attributes != null) {
        int length = attributes.getLength();
        for (int i = 0; i < length; i++) {
          String localName = attributes.getLocalName(i);
          if (localName.equals("type")) {
            ClickAction previous = clickAction;
            name = attributes.getValue(i);
            if (name.equals("sms")) {
              clickAction = new SmsAction();
            } else if (name.equals("browser")) {
              clickAction = new BrowserAction();
            } else if (name.equals("call")) {
              clickAction = new CallAction();
            } else if (name.equals("html")) {
              clickAction = new HtmlAction();
            } else if (name.equals("download")) {
              clickAction = new DownloadAction();
            } else if (name.equals("localwap")) {
              clickAction = new LocalWapAction();
            } else {
              // Unknown types get an action whose execute always returns false.
              clickAction = new FallbackClickAction();
            }
            clickAction.type = name;
            if (previous != null) {
              clickAction.target = previous.target;
              clickAction.background = previous.background;
              clickAction.jumpType = previous.jumpType;
            }
          }
          if (localName.equals("bg")) {
            if (clickAction == null) {
              clickAction = new FallbackClickAction();
            }
            clickAction.background = attributes.getValue(i);
          }
          if (localName.equals("jump")) {
            if (clickAction == null) {
              clickAction = new FallbackClickAction();
            }
            clickAction.jumpType = Integer.parseInt(attributes.getValue(i));
          }
          if (localName.equals("target")) {
            if (clickAction == null) {
              clickAction = new FallbackClickAction();
            }
            clickAction.target = attributes.getValue(i);
          }
        }
      }
    }
    if (clickAction == null) {
      clickAction = new FallbackClickAction();
    }
    // Every result, fallbacks included, gets the reference so execute can reach the ad view.
    clickAction.adViewRef = reference;
    return clickAction;
  }

  abstract boolean execute(Context context, ConfigFile configFile);

  abstract void onStartTag(String name, Attributes attributes);

  abstract void onText(String name, String content);
}
