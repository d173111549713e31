/*
 * Builds the update wizard as a fixed sequence of built-in panels (get file list, compare files,
 * download files, update files, final), with optional custom panels placed between them. The
 * custom panels are named in the updater's properties and loaded by reflection. Every panel
 * created here gets the updater's PropertyList and the same error log. Cancel asks the user to
 * confirm and then exits through the updater, while finish exits at once. If the before-update
 * hook names the setup class, the constructor shows an evaluation warning before adding any
 * panels, and a No answer exits.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.UiUtilities;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 *
 * Wizard that steps the user through the update.
 *
 */
public class UpdateWizard extends Wizard implements UpdatePropertyNames, JExpressConstants {

    /**
     * Joined in pairs to form the lines of the evaluation dialog shown in the constructor.
     */
    final String TrialCopy1 = "This updater is for in-house evaluation";
    final String TrialCopy2 = " only.";
    final String TrialCopy3 = "Distribution ";
    final String TrialCopy4 = "violates the JExpress license.   ";
    final String TrialCopy5 = " ";
    final String TrialCopy6 = "Did you create this updater package?      ";

    JExpressUpdater updater;
    Log errorLog;

    /**
     * Falls back to the Wizard default when the property file has no updateButtonsPosition entry.
     */
    public String getButtonsPosition() {
        return getPropertyList().getProperty(UpdateButtonsPosition,
                                             super.getButtonsPosition());
    }

    /**
     * True only when customBeforeUpdate starts with the setup class name; a missing property gives
     * "" and so false.
     */
    private boolean trialCopy() {
        String value = getPropertyList().getProperty(CustomBeforeUpdate, "");
        return value.startsWith("com.valbeza.JExpress.Installer.JExpressCustomClass");
    }

    public void cancel() {
	//ask the user whether to cancel the update
        boolean sure = UiUtilities.ask(new Object[] { CustomUpdater.getLocalizedString("IncompleteUpdate"), CustomUpdater.getLocalizedString("WantToStopUpdate") }, CustomUpdater.getLocalizedString("Warning"), CustomUpdater.getLocalizedString("Yes"), CustomUpdater.getLocalizedString("No"));
        // On No nothing happens and the wizard stays on its current panel.
        if (sure) {
            CustomUpdater.logError("user canceled");
            super.cancel();
            updater.exit();
        }
    }

    public void finish() {
        updater.exit();
    }

    /**
     * Splits the property value on whitespace and adds one panel per class name, in order. For
     * example, "a.B c.D.class" adds a.B then c.D, because the ".class" suffix is removed so that
     * Class.forName gets a class name. The setup class is skipped whatever its letter case.
     */
    void addCustomWizardPanel(Log errorLog, String panelKey) {
        String panelNames = JExpressUpdater.getProperty(panelKey, "");
        StringTokenizer st = new StringTokenizer(panelNames);
        while (st.hasMoreTokens()) {
            String panelName = st.nextToken();
            if (panelName.length() > 0) {
                if (panelName.endsWith(".class")) {
                    panelName = panelName.substring(0, panelName.length() - ".class".length());
                }
                //the set up panel should only be used in the install program
                if (!panelName.equalsIgnoreCase("com.valbeza.JExpress.Installer.JExpressCustomClass")) {
                    addCustomClassPanel(errorLog, panelName);
                }
            }
        }
    }

    /**
     * Any failure is logged rather than thrown, so a bad custom class is left out and the
     * remaining panels are still added.
     */
    void addCustomClassPanel(Log errorLog, String panelName) {
        try {
            CustomUpdater.log("Adding custom class " + panelName);
            java.lang.Class wizardPanelClass = java.lang.Class.forName(panelName);
            try {
                Constructor[] constructors = wizardPanelClass.getConstructors();
                if (constructors.length > 0) {
                    // The first public constructor is called with (PropertyList, Log). A
                    // constructor with another signature throws IllegalArgumentException, and a
                    // class that is not a WizardPanel throws ClassCastException; the catch below
                    // logs both.
                    Constructor constructor = constructors[0];

                    Object[] arguments = new Object[2];
                    arguments[0] = getPropertyList();
                    arguments[1] = errorLog;
                    try {
                        WizardPanel wizardPanel = (WizardPanel) constructor.newInstance(arguments);
                        addPanel(wizardPanel);
                    } catch (InvocationTargetException e) {
                        CustomUpdater.logError("Exception in custom class \"" + panelName + "\"");
                        CustomUpdater.logError(e.getTargetException());
                    }
                } else {
                    CustomUpdater.logError("No constructor found for custom class \"" + panelName + "\"");
                }
            } catch (Exception e) {
                CustomUpdater.logError("Could not instantiate custom class \"" + panelName + "\"", e);
            }
        } catch (Exception e) {
            CustomUpdater.logError("Could not load custom class \"" + panelName + "\"", e);
        }
    }

    /**
     * Delegates on every call, so all panels share the updater's single property list.
     */
    PropertyList getPropertyList() {
        return updater.getPropertyList();
    }

    UpdateWizard(JExpressUpdater updater, Log errorLog) {
        super(updater);
        this.updater = updater;
        this.errorLog = errorLog;

        createPanel();

        setDefaultPreviousButtonLabel(CustomUpdater.getLocalizedString("BackButton"));
        setDefaultNextButtonLabel(CustomUpdater.getLocalizedString("NextButton"));
        setDefaultCancelButtonLabel(CustomUpdater.getLocalizedString("CancelButton"));
        setDefaultFinishedButtonLabel(CustomUpdater.getLocalizedString("FinishedButton"));

        // Runs before any panel is added. Closing the dialog returns CLOSED_OPTION, which is not
        // NO_OPTION, so only an explicit No exits.
        if (trialCopy()) {
            Object message[] = {
                TrialCopy1 + TrialCopy2,
                TrialCopy3 + TrialCopy4,
                TrialCopy5,
                TrialCopy6
            };
            int response = JOptionPane.showConfirmDialog(updater, message, "Warning", JOptionPane.YES_NO_OPTION);
            if (response == JOptionPane.NO_OPTION) {
                UiUtilities.note("This updater may only be used for in-house evaluation.");
                updater.exit();
            }
        }

        //Add the panels
        addCustomWizardPanel(errorLog, CustomBeforeUpdate);
        // Panels appear in the order they are added. The customBeforeUpdate panels, added just
        // above, come first, and each later hook's panels follow the built-in stage the hook
        // names. For example, customAfterGetFileList panels sit between GetFileListPanel and
        // CompareFilesPanel.
        addPanel(new GetFileListPanel(getPropertyList(), errorLog));
       	addCustomWizardPanel(errorLog, CustomAfterGetFileList);
        addPanel(new CompareFilesPanel(getPropertyList(), errorLog));
        addCustomWizardPanel(errorLog, CustomAfterFilesCompared);
        addPanel(new DownloadFilesPanel(getPropertyList(), errorLog));
        addCustomWizardPanel(errorLog, CustomAfterFilesDownloaded);
        addPanel(new UpdateFilesPanel(getPropertyList(), errorLog));
        addCustomWizardPanel(errorLog, CustomAfterUpdate);
        addPanel(new FinalPanel(getPropertyList(), errorLog));
    }
}
