package com.valbeza.ui;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Keeps a progress bar moving while a step of unknown length runs.
 */
public class AutoProgressBar {

	JProgressBar progressBar;

	public void start() {
		setMoving(true);
	}

	public void stop() {
		setMoving(false);
	}

	void setMoving(final boolean moving) {
		// Queued onto the Swing event thread, so start and stop can be called from any thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setIndeterminate(moving);
			}
		});
	}

	public AutoProgressBar(JProgressBar progressBar) {
		this.progressBar = progressBar;
	}
}
