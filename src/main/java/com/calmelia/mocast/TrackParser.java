/*
 * Collects tracking URLs from track elements inside tracks. readTrackType must see a track start
 * tag first to set currentTrack. addTrackUrls then splits that element's text on newlines: sm_imp
 * and um_imp lines go to impressionUrls, and sm_clk and um_clk lines go to clickUrls. Other types
 * are ignored.
 */
package com.calmelia.mocast;

import java.util.ArrayList;

import org.xml.sax.Attributes;

final class TrackParser {
  /**
   * Static, so it is shared by every instance; it holds the type of the most recent track start
   * tag.
   */
  static String currentTrack = "";

  ArrayList clickUrls = new ArrayList();
  /**
   * Impression log urls
   */
  ArrayList impressionUrls = new ArrayList();

  public static void readTrackType(String name, Attributes attributes) {
    if (name.equals("track")) {
      currentTrack = attributes.getValue("type");
    }
  }

  public final void addTrackUrls(String name, String rootName, String content) {
    if (rootName.equals("tracks") && name.equals("track")) {
      if (currentTrack.equals("sm_imp") || currentTrack.equals("um_imp")) {
        // Each line becomes one URL; for example, "u1\nu2" adds u1 and u2. Blank lines in the
        // middle are kept as empty strings, while trailing ones are dropped by split.
        String[] split = content.split("\n");
        for (int i = 0; i < split.length; i++) {
          if (split.length > 0) {
            this.impressionUrls.add(split[i]);
          }
        }
      } else {
        if (currentTrack.equals("sm_clk") || currentTrack.equals("um_clk")) {
          String[] split = content.split("\n");
          for (int i = 0; i < split.length; i++) {
            clickUrls.add(split[i]);
          }
        }
      }
    }
  }
}
