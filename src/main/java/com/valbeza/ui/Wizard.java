package com.valbeza.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows its panels one at a time with Back, Next and Cancel buttons. Next on the last panel
 * reads as the finished label and calls finish. The panel changes may be asked for from any
 * thread; they happen on the event thread.
 */
public class Wizard extends JPanel implements ActionListener {

	Vector panels = new Vector();
	int current = -1;

	CardLayout cardLayout;
	JPanel cards;
	JButton previousButton;
	JButton nextButton;
	JButton cancelButton;
	String nextLabel = "Next >";
	String finishedLabel = "Finished";

	/**
	 * The side of the wizard the buttons go on, as a BorderLayout position.
	 */
	public String getButtonsPosition() {
		return BorderLayout.SOUTH;
	}

	/**
	 * Must run before addPanel, start and the label setters, since they use the cards and buttons
	 * made here. The constructor does not call it.
	 */
	public void createPanel() {
		setLayout(new BorderLayout());
		cardLayout = new CardLayout();
		cards = new JPanel(cardLayout);
		add(cards, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		previousButton = addButton(buttons, "< Back");
		nextButton = addButton(buttons, nextLabel);
		cancelButton = addButton(buttons, "Cancel");
		add(buttons, getButtonsPosition());
	}

	JButton addButton(JPanel buttons, String label) {
		JButton button = new JButton(label);
		button.addActionListener(this);
		buttons.add(button);
		return button;
	}

	public void setDefaultPreviousButtonLabel(String label) {
		previousButton.setText(label);
	}

	/**
	 * The label is kept so it comes back when the last panel is left.
	 */
	public void setDefaultNextButtonLabel(String label) {
		nextLabel = label;
		nextButton.setText(label);
	}

	public void setDefaultCancelButtonLabel(String label) {
		cancelButton.setText(label);
	}

	/**
	 * Shown only at the next change to the last panel.
	 */
	public void setDefaultFinishedButtonLabel(String label) {
		finishedLabel = label;
	}

	public void addPanel(WizardPanel panel) {
		panel.wizard = this;
		// Card names are list indices, which setPanel uses to show a panel.
		cards.add(panel, String.valueOf(panels.size()));
		panels.addElement(panel);
	}

	/**
	 * Shows the first panel. The panels keep the size they have now, so a longer text later
	 * does not widen the wizard past its window.
	 */
	public void start() {
		// Fixes the size from the panels added so far, so all panels must be added before this.
		cards.setPreferredSize(cards.getPreferredSize());
		// Steps from -1 to 0, the first panel.
		showLater(null, 1);
	}

	public void cancel() {
		// Only deactivates the current panel; the wizard stays on it.
		if (current >= 0)
			panelAt(current).setActive(false);
	}

	public void finish() {
	}

	public void showNextPanel() {
		showLater(null, 1);
	}

	void showPreviousPanel() {
		showLater(null, -1);
	}

	public void showPanel(String name) {
		showLater(name, 0);
	}

	public JButton getNextButton() {
		return nextButton;
	}

	public void actionPerformed(ActionEvent e) {
		// Any source other than Back and Next counts as Cancel.
		if (e.getSource() == previousButton)
			showPreviousPanel();
		else if (e.getSource() == nextButton) {
			// finish does nothing here, so Next on the last panel acts only through an override.
			if (current == panels.size() - 1)
				finish();
			else
				showNextPanel();
		} else
			cancel();
	}

	WizardPanel panelAt(int index) {
		return (WizardPanel) panels.elementAt(index);
	}

	/**
	 * Shows the named panel, or the one step panels away from the current one.
	 */
	void showLater(final String name, final int step) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// current is read on the event thread, so two quick Next requests move two panels.
				int index = current + step;
				if (name != null) {
					index = 0;
					// An unknown name leaves index at panels.size(), so nothing changes.
					while (index < panels.size() && !name.equals(panelAt(index).getName()))
						index++;
				}
				// Back on the first panel and Next past the last are ignored.
				if (index >= 0 && index < panels.size())
					setPanel(index);
			}
		});
	}

	/**
	 * The buttons are set before the panel is activated, as an active panel may enable them.
	 */
	void setPanel(int index) {
		// Also runs when the same panel is shown again, so that panel gets setActive(false) and
		// then setActive(true).
		if (current >= 0)
			panelAt(current).setActive(false);
		current = index;
		WizardPanel panel = panelAt(index);
		cardLayout.show(cards, String.valueOf(index));
		// Back stays off on the first panel whatever the panel answers.
		previousButton.setEnabled(index > 0 && panel.isPreviousButtonEnabled());
		nextButton.setEnabled(panel.isNextButtonEnabled());
		if (index == panels.size() - 1)
			nextButton.setText(finishedLabel);
		else
			nextButton.setText(nextLabel);
		panel.setActive(true);
	}

	public Wizard(Container owner) {
	}
}
