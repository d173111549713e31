package com.valbeza.net;

import java.net.URL;

/**
 * Told how a WebFile download goes.
 */
public interface WebFileProgress {

	/**
	 * Called at the start of each download, before the connection is opened.
	 */
	void setUrl(URL url);

	void setTotalBytes(long bytes);

	void setBytesReceived(long bytes);

	void setDone(boolean done);
}
