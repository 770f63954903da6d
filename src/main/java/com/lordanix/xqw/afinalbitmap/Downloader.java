/*
 * Fetches the resource at a URL string and returns its raw bytes.
 */
package com.lordanix.xqw.afinalbitmap;

public interface Downloader {

	public byte[] download(String urlString);

}
