/*
 * A mutable holder for a single HTML string in content.
 */
package com.calmelia.mocast;

final class HtmlContent {
  String content;

  HtmlContent() {
  }
}
