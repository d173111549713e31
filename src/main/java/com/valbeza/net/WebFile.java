/*
 * Downloads one URL into a file over HttpURLConnection and reports the outcome through the status
 * field instead of exceptions. getFile sets the connect and read timeouts and an optional Basic
 * login, then turns each connection failure into a status text. On a 200 reply it streams the body
 * to dest while reporting byte counts to the progress listener. Non-Ok results are logged.
 * setWebFileProgress must be called before getFile, which calls the listener without a null check.
 */
package com.valbeza.net;

import com.valbeza.io.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Base64;

/**
 * Downloads a file over HTTP. getFile does not throw for a failed download: isOk and getStatus
 * tell the result.
 */
public class WebFile {

	/**
	 * One minute, in milliseconds.
	 */
	static final long DefaultMaxWait = 60000;

	Log log;
	WebFileProgress progress;
	String username;
	String password;
	long maxWait = DefaultMaxWait;
	/**
	 * Empty before the first download, so isOk is false until a download succeeds.
	 */
	String status = "";

	public void setWebFileProgress(WebFileProgress progress) {
		this.progress = progress;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The longest time to wait for the server to connect or to send more data.
	 */
	public void setMaxWait(long millis) {
		maxWait = millis;
	}

	public boolean isOk() {
		return status.equals("Ok");
	}

	public String getStatus() {
		return status;
	}

	public void getFile(String url, File dest) throws Exception {
		URL u = new URL(url);
		progress.setUrl(u);
		HttpURLConnection connection = (HttpURLConnection) u.openConnection();
		connection.setConnectTimeout((int) maxWait);
		connection.setReadTimeout((int) maxWait);
		// The Authorization header is sent only when both the name and the password are set.
		if (username != null && password != null) {
			String auth = username + ":" + password;
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")));
		}

		// Stays -1 if getResponseCode throws, so the body block below is skipped.
		int code = -1;
		try {
			code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				status = "Bad HTTP return code: " + code;
		} catch (SocketTimeoutException e) {
			status = "Timed out";
		} catch (UnknownHostException e) {
			status = "Unknown host";
		} catch (ConnectException e) {
			status = "HTTP server not available";
		} catch (IOException e) {
			status = "Bad HTTP header";
		}

		if (code == HttpURLConnection.HTTP_OK) {
			// -1 when the server sends no length.
			long total = connection.getContentLength();
			progress.setTotalBytes(total);
			long received = 0;
			try {
				InputStream in = connection.getInputStream();
				FileOutputStream out = new FileOutputStream(dest);
				try {
					byte[] buffer = new byte[8192];
					int count = in.read(buffer);
					while (count > 0) {
						out.write(buffer, 0, count);
						received += count;
						progress.setBytesReceived(received);
						count = in.read(buffer);
					}
				} finally {
					out.close();
					in.close();
				}
				// For example, total 1000 and received 800 gives "Data incomplete". With total -1
				// any amount counts as Ok.
				if (total >= 0 && received < total)
					status = "Data incomplete";
				else
					status = "Ok";
			} catch (SocketTimeoutException e) {
				status = "Timed out";
			} catch (IOException e) {
				status = "Error receiving data";
			}
			// Only reached after a 200 reply, so the listener is never told done for a failed
			// connection.
			progress.setDone(true);
		}
		connection.disconnect();

		// The write reaches the file only if logging is on for this Log.
		if (!isOk())
			log.write(url + ": " + status);
	}

	public WebFile(Log log) {
		this.log = log;
	}
}
