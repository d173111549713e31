package com.valbeza.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;

/**
 * Lays out a container with a GridBagLayout, one cell after another along a row. The vertical
 * space and blank row each take a row of their own, so what follows them starts a new row.
 */
public class GridBagControl {

	Container container;
	int column = 0;
	int row = 0;

	public GridBagConstraints getConstraints() {
		return new GridBagConstraints();
	}

	public void add(Component component) {
		add(getConstraints(), component);
	}

	public void add(GridBagConstraints constraints, Component component) {
		// Cloned so the caller's constraints keep their own gridx and gridy and can be passed
		// again.
		GridBagConstraints cell = (GridBagConstraints) constraints.clone();
		cell.gridx = column++;
		cell.gridy = row;
		container.add(component, cell);
	}

	public void addHorizontalSpace() {
		add(Box.createHorizontalStrut(UiUtilities.getDefaultMargin()));
	}

	public void addBlankCell() {
		addHorizontalSpace();
	}

	/**
	 * The strut gets a row of its own. After A, B and this call, A and B are at row 0, the strut
	 * at (0,1) and the next cell at (0,2).
	 */
	public void addVerticalSpace() {
		endRow();
		add(Box.createVerticalStrut(UiUtilities.getDefaultMargin()));
		endRow();
	}

	public void addBlankRow() {
		addVerticalSpace();
	}

	/**
	 * Does nothing on an empty row, so two calls in a row leave no blank row.
	 */
	void endRow() {
		if (column > 0) {
			row++;
			column = 0;
		}
	}

	public GridBagControl(Container container) {
		this.container = container;
		// Any layout the container had is replaced.
		container.setLayout(new GridBagLayout());
	}
}
