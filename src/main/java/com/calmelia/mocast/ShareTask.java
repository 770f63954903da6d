/*
 * Runs one photo upload on its own thread. run() creates an HTTP client, posts the request's file,
 * reads the whole answer and reports it to the handler. cancel(), called from another thread,
 * marks the task finished, sends message 4 and shuts that same client down to break off the
 * upload. The done flag is set just before run() reports, so cancel() stays silent once a result
 * has been sent.
 */
package com.calmelia.mocast;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.FileEntity;

import com.brivono.HttpException;
import com.brivono.Logger;
import com.brivono.NetworkHelper;

/**
 * Uploads a photo for sharing: POSTs the image file (the body is the file, image/jpeg) to the
 * request's submit address. The handler gets message 2 with the answer, which is the uploaded
 * image's id or "error=<message>", or message 1 with a failure text. cancel() stops the upload and
 * sends message 4.
 */
final class ShareTask extends Thread {

	private Handler handler;
	private ShareRequest request;
	/**
	 * Shared with cancel(), which shuts this client's connections down to interrupt a POST still
	 * in progress.
	 */
	private HttpClient client;
	private boolean done = false;
	/** Set by cancel(); a cancelled task's failure is not shown. */
	boolean finished = false;

	ShareTask(Handler handler, ShareRequest request) {
		this.handler = handler;
		this.request = request;
	}

	@Override
	public final void run() {
		// The fixed text sent with message 1 whenever the POST returns no entity or throws.
		String failure = "上传失败";
		try {
			client = NetworkHelper.createHttpClient();
			HttpEntity entity = NetworkHelper.httpPost(client, request.submitText,
					new FileEntity(new File(request.imageUrl), "image/jpeg"));
			if (entity != null) {
				InputStream in = entity.getContent();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				// Reads the answer to the end of the stream in 1024-byte chunks; the bytes are
				// then decoded as UTF-8 and trimmed before they are sent.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				in.close();
				done = true;
				handler.sendMessage(handler.obtainMessage(2, new String(out.toByteArray(), "UTF-8").trim()));
				return;
			}
		} catch (HttpException e) {
			Logger.logError(e);
		} catch (Exception e) {
			Logger.logError(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		done = true;
		handler.sendMessage(handler.obtainMessage(1, failure));
	}

	/**
	 * Stops an upload still running; does nothing once it has ended.
	 */
	final void cancel() {
		if (finished || done) {
			return;
		}
		finished = true;
		handler.sendEmptyMessage(4);
		if (client != null) {
			client.getConnectionManager().shutdown();
		}
	}
}
