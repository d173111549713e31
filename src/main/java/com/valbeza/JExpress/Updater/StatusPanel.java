/*
 * Shared base for the update wizard steps. The constructor builds a bordered panel holding an
 * action line, the package name, two progress bars with their labels and a rights notice, and
 * keeps these widgets in protected fields. Subclasses hand the widgets to the updater, which
 * reports progress into them. panelActivated lets a subclass do its work once per activation
 * cycle, and reset clears it so the step can run again. Both wizard buttons are reported disabled
 * by default.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.Installer.InstallPropertyNames;
import com.valbeza.io.Log;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

//
// StatusPanel
//
// Base panel showing update progress; extended by the individual update panels.
//
public class StatusPanel extends WizardPanel implements UpdatePropertyNames, InstallPropertyNames {
   final int MaxMessageWidth = 40;

   /**
    * Taken from the default UI margin in the constructor and reused for every inner empty border.
    */
   int margin;
   Border emptyBorder;
   /**
    * Read from the packageName property and shown under the action line.
    */
   String programName;
   protected JLabel action;
   protected JLabel status;
   protected JLabel fileStatus;
   protected JProgressBar summaryProgressBar;
   protected JProgressBar fileProgressBar;
   protected boolean panelActivated = false;

   /**
    * The panels nest as an outer empty border, then a gray line border, then the text panel.
    * createPanels must run after emptyBorder and programName are set, and the constructor keeps
    * that order.
    */
   JPanel createPanels() {
      JPanel statusPanel = new JPanel();
      statusPanel.setLayout(new BorderLayout());
      statusPanel.setBorder(LineBorder.createGrayLineBorder());
      JPanel textPanel = createTextPanel();
      statusPanel.add(textPanel, BorderLayout.CENTER);
      return UiUtilities.addBorder(statusPanel, emptyBorder);
   }

   JPanel createTextPanel() {
      JPanel textPanel = new JPanel();
      textPanel.setLayout(new BorderLayout());
      JPanel noticesPanel = createNoticesPanel();
      textPanel.add(noticesPanel, BorderLayout.NORTH);
      JPanel progressPanel = createProgressPanel();
      textPanel.add(progressPanel, BorderLayout.CENTER);
      JPanel copyrightPanel = createCopyrightPanel();
      textPanel.add(copyrightPanel, BorderLayout.SOUTH);
      return textPanel;
   }

   JPanel createNoticesPanel() {
      JPanel notices = new JPanel(new BorderLayout());
      // action starts with the localized Updating text; subclasses pass it to setActionPanel.
      action = new JLabel(CustomUpdater.getLocalizedString("Updating"), JLabel.CENTER);
      action.setFont(new Font("Dialog", Font.BOLD, 12));
      notices.add(action, BorderLayout.NORTH);
      JLabel program = new JLabel(programName, JLabel.CENTER);
      program.setFont(new Font("Dialog", Font.BOLD, 12));
      notices.add(program, BorderLayout.SOUTH);
      return UiUtilities.addBorder(notices, emptyBorder);
   }

   JPanel createCopyrightPanel() {
      JPanel copyrightPanel = new JPanel();
      Font font = new Font("Dialog", Font.PLAIN, 10);
      copyrightPanel.setLayout(new BorderLayout());
      copyrightPanel.setBorder(emptyBorder);
      JLabel company = new JLabel("Copyright (c) 1997-2001 Example Corp.", JLabel.CENTER);
      company.setFont(font);
      copyrightPanel.add(UiUtilities.centerLabel(company), BorderLayout.NORTH);
      JLabel rights = new JLabel(JExpressUpdater.getUpdater().getLocalizedString("RightsReserved"), JLabel.CENTER);
      rights.setFont(font);
      copyrightPanel.add(UiUtilities.centerLabel(rights), BorderLayout.SOUTH);
      return copyrightPanel;
   }

   JPanel createProgressPanel() {
      JPanel progressPanel = new JPanel();
      progressPanel.setLayout(new BorderLayout());
      progressPanel.setBorder(emptyBorder);

      JPanel statusPanel = createStatusPanel();
      progressPanel.add(statusPanel, BorderLayout.NORTH);

      return progressPanel;
   }

   /**
    * Four components fill a five-row grid: the summary bar, its status label, the file bar and the
    * file label. The fifth row stays empty.
    */
   JPanel createStatusPanel() {
      JPanel statusPanel = new JPanel();
      int gap = 20;
      statusPanel.setBorder(new EmptyBorder(gap, gap, gap, gap));

      statusPanel.setLayout(new GridLayout(5, 1));

      // These fields are assigned during construction, so they are non-null by the time a subclass
      // run method passes them to the updater.
      summaryProgressBar = new JProgressBar();
      statusPanel.add(summaryProgressBar);
      status = new JLabel("");
      statusPanel.add(status);
      fileProgressBar = new JProgressBar();
      statusPanel.add(fileProgressBar);
      fileStatus = new JLabel("");
      statusPanel.add(fileStatus);

      return statusPanel;
   }

   JPanel createLabel(String message) {
      // Wrap the centered label in its own panel.
      return createLabelPanel(new JLabel(message, JLabel.CENTER));
   }

   /**
    * A 1x1 GridLayout stretches the label to fill the panel.
    */
   JPanel createLabelPanel(JLabel label) {
      JPanel panel = new JPanel();
      panel.setLayout(new GridLayout(1,1));
      panel.add(label);
      return panel;
   }

   public boolean isPreviousButtonEnabled() {
      return false;
   }

   public boolean isNextButtonEnabled() {
      return false;
   }

   public void reset() {
      // Overrides the reset in WizardPanel.
      panelActivated = false;
   }

   public StatusPanel(PropertyList properties, Log log) {
      super(properties, log);
      CustomUpdater.log("Creating panels");
      // Example: a default margin of 5 gives a 5-pixel empty border on each side.
      margin = UiUtilities.getDefaultMargin();
      emptyBorder = new EmptyBorder(margin, margin, margin, margin);
      programName =
            properties.getProperty("packageName");
      // Added last, after every field that the builder methods read has been set.
      add(createPanels());
   }

}
