package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * One step of a Wizard. The wizard calls setActive(true) when the panel is shown and
 * setActive(false) when it is left; getName names the panel for showPanel.
 */
public class WizardPanel extends JPanel {

	/**
	 * Set by Wizard.addPanel. The navigation methods below need it set first.
	 */
	Wizard wizard;
	PropertyList properties;

	public PropertyList getPropertyList() {
		return properties;
	}

	public void setActive(boolean active) {
	}

	/**
	 * Read each time the wizard shows this panel.
	 */
	public boolean isPreviousButtonEnabled() {
		return true;
	}

	public boolean isNextButtonEnabled() {
		return true;
	}

	public void reset() {
	}

	public void showNextPanel() {
		wizard.showNextPanel();
	}

	public void showPanel(String name) {
		wizard.showPanel(name);
	}

	public JButton getNextButton() {
		return wizard.getNextButton();
	}

	public WizardPanel(PropertyList properties, Log log) {
		super(new BorderLayout());
		this.properties = properties;
	}
}
