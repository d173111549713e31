/*
 * Helpers for a Swing UI: modal yes/no and message dialogs, centring a window, the system look and
 * feel, nested bevel borders, and label or progress-bar updates. The updates are posted to the
 * event thread and run after the call returns.
 */
package com.valbeza.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Small Swing helpers. The update methods may be called from any thread; they change the
 * component on the event thread.
 */
public class UiUtilities {

	/**
	 * In pixels; GridBagControl uses it for its spacer struts.
	 */
	static final int DefaultMargin = 10;

	public static int getDefaultMargin() {
		return DefaultMargin;
	}

	public static void centerOnScreen(Component component) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = component.getSize();
		// For example, a 1920x1080 screen and a 400x300 component put the corner at (760, 390).
		// The size must be set first, because a 0x0 component puts its corner at the screen
		// centre.
		component.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
	}

	public static boolean ask(String question) {
		// Closing the dialog counts as No.
		return JOptionPane.showConfirmDialog(null, question, "Question", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public static boolean ask(Object[] message, String title, String yes, String no) {
		Object[] options = { yes, no };
		// The result is the chosen option's index, so only the yes button gives 0. "no" is
		// preselected, and closing the dialog gives -1, which is false.
		return JOptionPane.showOptionDialog(null, message, title, JOptionPane.YES_NO_OPTION,
			JOptionPane.WARNING_MESSAGE, null, options, no) == 0;
	}

	public static void note(String message) {
		JOptionPane.showMessageDialog(null, message);
	}

	public static void awtNoteError(String message) {
		JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public static void setLookAndFeel() {
		try {
			// On failure the current look and feel stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
	}

	/**
	 * Paints the component at once if it is on the screen.
	 */
	public static void paintNow(Component component) {
		// getGraphics gives null for a component that is not displayable, and then nothing is
		// painted.
		Graphics g = component.getGraphics();
		if (g != null) {
			component.paint(g);
			g.dispose();
		}
	}

	/**
	 * Puts the panel inside a lowered and a raised bevel, width pixels apart.
	 */
	public static JPanel addDoubleBevel(JPanel panel, int width) {
		// From the outside in: a lowered bevel, a gap of width pixels on each side, then a raised
		// bevel.
		Border inner = new CompoundBorder(new EmptyBorder(width, width, width, width), new BevelBorder(BevelBorder.RAISED));
		return addBorder(panel, new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), inner));
	}

	public static JPanel addBorder(JPanel panel, Border border) {
		// The panel is wrapped in a new panel, so its own border stays as it is and the caller
		// must add the returned panel.
		JPanel borderPanel = new JPanel(new BorderLayout());
		borderPanel.setBorder(border);
		borderPanel.add(panel, BorderLayout.CENTER);
		return borderPanel;
	}

	public static Component centerLabel(JLabel label) {
		label.setHorizontalAlignment(JLabel.CENTER);
		return label;
	}

	public static void update(final JProgressBar progressBar, final int value) {
		// The value is applied later on the event thread, not by the time this method returns.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setValue(value);
			}
		});
	}

	public static void update(final JLabel label, final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				label.setText(text);
			}
		});
	}
}
