/*
 * Persists one string to a file named time in the app's private files directory and reads it back,
 * both as UTF-8. AsyncHttpTask falls back on the stored value when a response carries no nowTime
 * field.
 */
package com.lordanix.xqw.db;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class TimeOperation {

	public synchronized static void saveTime(Context c, String value) {

		OutputStream out=null;
		try {
			// FileOutputStream without append truncates the file, so each call replaces the
			// previous value instead of adding to it.
			out = new FileOutputStream(c.getFilesDir().getPath() + "/time");
			 out.write(value.getBytes("utf-8"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out!= null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public static String read(Context c) {

		File f =new File(c.getFilesDir().getPath() + "/time");
		
		// A missing file yields null; in AsyncHttpTask that means no traffic row is written.
		if(!f.exists())
			return null;
		InputStream in=null;
		ByteArrayOutputStream bis=null;
		String value =null;
		try {
			in = new FileInputStream(f);
			bis=new ByteArrayOutputStream();
			// Copies in 1024-byte chunks until read returns -1, so a file of any length is read
			// whole; an empty file gives an empty string, not null.
			byte[] buffer=new byte[1024];
			int readLen=0;
			while((readLen=in.read(buffer))!=-1){
				bis.write(buffer, 0, readLen);
			}
			value=new String(bis.toByteArray(), "utf-8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		return value;

	}
}
