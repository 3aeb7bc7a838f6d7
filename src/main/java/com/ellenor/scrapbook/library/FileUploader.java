package com.ellenor.scrapbook.library;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one stream as the multipart part "file" to WintuData.UPLOAD_SERVER_URL with the given
 * query, on its own thread. When the request has finished the listener's onUploadComplete runs
 * on this same thread; a failed upload is only logged.
 */
public class FileUploader extends Thread {
	private static final String BOUNDARY = "----ScrapbookUploadBoundary7d91a3";

	private FileUploadListener listener;
	private String fileName;
	private InputStream stream;
	private String query;

	public FileUploader(FileUploadListener listener, String fileName, InputStream stream, String query) {
		this.listener = listener;
		this.fileName = fileName;
		this.stream = stream;
		this.query = query;
	}

	@Override
	public void run() {
		try {
			URL url = new URL(WintuData.UPLOAD_SERVER_URL + "?" + query);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes("--" + BOUNDARY + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n");
			dos.writeBytes("Content-Type: application/octet-stream\r\n");
			dos.writeBytes("\r\n");

			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = stream.read(buffer)) > 0) {
				dos.write(buffer, 0, bytesRead);
			}
			stream.close();

			dos.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			dos.flush();
			dos.close();

			// Read the whole reply so the request completes before the listener is told.
			InputStream is = conn.getInputStream();
			while (is.read(buffer) > 0) {
			}
			is.close();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

		listener.onUploadComplete();
	}
}
