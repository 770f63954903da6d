/*
 * Holds one ad's size and scale values. BannerLoader parses idText as an integer width and divides
 * the banner width by it to set scale.
 */
package com.calmelia.mocast;

final class AdResource {
  String idText = "-1";

  String sizeText = "-1";
  String key;
  String path;
  static String cachedPath = null;
  static String emptyText = "";
  double scale = -1;

  double originalWidth = -1;
  double originalHeight = -1;

  AdResource() {
  }
}
