/*
 * Runs a self-update of an installed program as a Swing panel. It reads the local file manifest,
 * fetches the remote one over HTTP and compares their per-file digests. Changed or missing files
 * are downloaded into a temporary updates directory, which is then copied over the program
 * directory, and new jars are added to menu launch files. Finally it can relaunch the program. The
 * public step methods share state through fields: updatedManifestFile, filesToUpdate,
 * totalNewFiles and fullUpdateOk. Each step relies on the earlier ones having set that state.
 * WebFile reports download progress back through the WebFileProgress callbacks.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.JarManifest;
import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;
import com.valbeza.lang.LangUtilities;
import com.valbeza.net.UrlEnDecoder;
import com.valbeza.net.WebFile;
import com.valbeza.net.WebFileProgress;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.UnixOS;
import com.valbeza.ui.AutoProgressBar;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiUtilities;
import com.valbeza.util.DataFinder;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Implements WebFileProgress so each WebFile it creates reports the URL, total size, bytes
 * received and completion into the file label and file progress bar.
 */
public class JExpressUpdater extends JPanel
	implements JExpressConstants, UpdatePropertyNames, WebFileProgress {

	final boolean debug = false;
	/**
	 * Static, so the static getProperty methods can read it. It is only created by the
	 * constructor, and only when the temporary directory setup succeeded.
	 */
	static PropertyList properties;
	/**
	 * Set by the constructor to the instance being built, so getUpdater returns the most recently
	 * constructed updater.
	 */
	static JExpressUpdater updater;
	final int Margin = 20;
	/**
	 * Status texts longer than this are cut and marked, e.g. a 45-character message shows its
	 * first 40 characters followed by "...".
	 */
	final int MaxMessageWidth = 40;
	/**
	 * The trailing space is part of the match, so only Unix menu lines containing "-cp " get the
	 * new jars appended.
	 */
	final String ClasspathSwitch = "-cp ";

	Log updateLog;
	Log errorLog;

	String programDir;
	/**
	 * Built in the constructor as programDir/JExpress/updates. Downloads and the working copy of
	 * the manifest live here until they are copied into programDir.
	 */
	String updateDir;
	String updateUrl;
	/**
	 * Derived from updateUrl in the constructor by trimming path segments. It is only used for
	 * status text and stored as a property.
	 */
	String hostName;
	/**
	 * Last path segment of the URL being downloaded, set by setUrl and shown in the file progress
	 * text.
	 */
	String filename;
	String programClass;
	String[] programArgs;
	UpdateWizard updateWizard;
	/**
	 * Set true by getFiles before its download loop, or by countNewFiles when nothing is new. It
	 * is cleared by any download or copy failure and decides what finishUpdate reports.
	 */
	boolean fullUpdateOk = false;
	/**
	 * Cleared only when downloadFile throws, and never set back to true afterwards, so every later
	 * downloadFile call returns false.
	 */
	boolean filesUpdatedOk = true;
	/**
	 * In-memory local manifest. Each successful download rebuilds it, and downloadFiles writes it
	 * back to updatedManifestFile.
	 */
	JarManifest updatedManifest;
	File updatedManifestFile = null;
	JarManifest remoteManifest;
	/**
	 * Saved as new.mf beside the local manifest copy, and deleted by cleanUpManifestFiles.
	 */
	File remoteManifestFile = null;

	LocaleTranslator locale;

	JLabel action;
	JLabel fileStatus;
	JLabel status;

	JProgressBar summaryProgressBar = null;
	/**
	 * While true, displaySummaryProgress also moves the summary bar to summaryProgressCount.
	 * Outside a counting loop only the label changes.
	 */
	boolean summaryProgressCountUpdates = false;
	int summaryProgressCount = 0;

	JProgressBar fileProgressBar = null;
	boolean fileProgressCountUpdates = false;
	long fileProgressCount = 0;

	Border emptyBorder;

	long totalBytes;
	int totalNewFiles = 0;

	String username;
	String password;

	String updatePropertiesName = null;

	File tempDirFile;

	JPanel logoPanel;

	/**
	 * Remote manifest entries (Properties) whose name is missing locally or whose digest differs,
	 * in remote manifest order. It is filled by isNewFile during compareFiles.
	 */
	Vector filesToUpdate = null;
	/**
	 * Names of remote entries with no local entry at all. updateMenus adds these to launch
	 * classpaths.
	 */
	Vector newJarFiles = null;

	/**
	 * Container holding this panel; it is hidden before the program is relaunched.
	 */
	Container parent;

	/**
	 * Lays out the logo and the wizard box according to the image position property. The wizard is
	 * only created inside the four recognised branches, so the UpdateWizard exists only when the
	 * property is exactly one of them.
	 */
	void createPanel() {

		int margin = UiUtilities.getDefaultMargin();
		Border componentBorder = new EmptyBorder(margin, margin, margin, margin);

		log("Creating panels");
		JPanel localPanel = new JPanel();
		GridBagControl localControl = new GridBagControl(localPanel);
		GridBagConstraints localConstraints = localControl.getConstraints();
		localConstraints.fill = GridBagConstraints.BOTH;
		localConstraints.weightx = 1.0;
		localConstraints.weighty = 1.0;

		// Comparisons are case-sensitive. West and North put the logo first, East and South put
		// the wizard first, and the axis follows the side.
		String position = properties.getProperty(UpdateImagePosition, "West");
		if (position.equals("West")) {
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setBorder(componentBorder);
			localControl.addHorizontalSpace();
			localControl.add(createLogoPanel());
			localControl.addBlankCell();
			localControl.add(localConstraints, createWizardBox());
			localControl.addHorizontalSpace();
		} else if (position.equals("North")) {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(componentBorder);
			localControl.addVerticalSpace();
			localControl.add(createLogoPanel());
			localControl.addBlankRow();
			localControl.add(localConstraints, createWizardBox());
			localControl.addVerticalSpace();
		} else if (position.equals("East")) {
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setBorder(componentBorder);
			localControl.addHorizontalSpace();
			localControl.add(localConstraints, createWizardBox());
			localControl.addBlankCell();
			localControl.add(createLogoPanel());
			localControl.addHorizontalSpace();
		} else if (position.equals("South")) {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(componentBorder);
			localControl.addVerticalSpace();
			localControl.add(localConstraints, createWizardBox());
			localControl.addBlankRow();
			localControl.add(createLogoPanel());
			localControl.addVerticalSpace();
		}
		add(localPanel);

		UiUtilities.paintNow(localPanel);
	}

	/**
	 * Wraps the wizard in a grey-bordered panel. It must run before start(), which calls into
	 * updateWizard.
	 */
	Box createWizardBox() {
		Box box = Box.createVerticalBox();
		JPanel localPanel = new JPanel();
		localPanel.setLayout(new BorderLayout());
		Border memoBorder = LineBorder.createGrayLineBorder();
		localPanel.setBorder(memoBorder);
		log("Instantiating wizard panel");
		// The wizard receives this updater and the error log, so it shares the status, progress
		// and logging set up here.
		updateWizard = new UpdateWizard(this, errorLog);
		log("Done instantiating wizard panel");
		localPanel.add(updateWizard, BorderLayout.CENTER);
		box.add(localPanel);

		return box;
	}

	/**
	 * Loads the logo image into a bevelled panel. If loading fails, an empty label is used and the
	 * panel still shows.
	 */
	JPanel createLogoPanel() {

		logoPanel = new JPanel();
		logoPanel.setLayout(new BorderLayout());

		String name = properties.getProperty(UpdateImageFilename, "jexupd.jpg");
		if (name == null || name.length() <= 0)
			name = "jexupd.jpg";
		// Normalising both separators lets File.getName strip a directory in either form, e.g.
		// "img\\logo.jpg" and "img/logo.jpg" both give "logo.jpg". Only that bare name is then
		// looked up as a resource.
		name = name.replace('\\', File.separatorChar);
		name = name.replace('/', File.separatorChar);

		ImageIcon icon = null;
		String tempName = "";

		JLabel label;
		File imageFile = new File(name);

		try {
			tempName = imageFile.getName();
			icon = getLogoIcon(tempName);
			label = new JLabel(icon);
			log("got logo icon " + tempName);
		} catch (Exception e) {
			icon = null;
			log("Error: Unable to instantiate ImageIcon with " + tempName + " " + e);
			label = new JLabel("");
		}

		logoPanel.add(label, BorderLayout.CENTER);

		if (icon != null) {
			log("Image width is " + icon.getIconWidth());
			log("Image height is " + icon.getIconHeight());
			// Struts sized to the icon keep the panel at least as wide and tall as the image.
			logoPanel.add(Box.createHorizontalStrut(icon.getIconWidth()), BorderLayout.NORTH);
			logoPanel.add(Box.createVerticalStrut(icon.getIconHeight()), BorderLayout.WEST);
		}

		return UiUtilities.addDoubleBevel(logoPanel, 1);
	}

	/**
	 * Prefers extracting the resource to a file of the same relative name, which is registered
	 * with TempFiles for later deletion. Otherwise it loads the icon straight from the class's
	 * resource URL.
	 */
	private ImageIcon getLogoIcon(String name) {
		ImageIcon icon = null;
		File imageFile = new File(name);

		if (getResourceAsFile(name, imageFile.getPath())) {
			icon = new ImageIcon(imageFile.getPath());
			TempFiles.add(imageFile.getPath());
			log("got resource as file " + imageFile.getPath());
		} else {
			icon = new ImageIcon(this.getClass().getResource(name));
			log("got image icon " + name);
		}

		return icon;
	}

	/**
	 * Extracts a resource into the TempFiles directory only when no copy is already there. An
	 * existing file counts as success without being refreshed.
	 */
	public boolean extractFile(String filename) {
		File imageFile = TempFiles.getFile(filename);
		boolean ok = imageFile.exists();
		if (!ok)
			ok = getResourceAsFile(filename, imageFile.getPath());
		return ok;
	}

	public boolean getResourceAsFile(String filename) {
		return getResourceAsFile(filename, null);
	}

	/**
	 * A null saveAsName saves under the resource's own name. Returns false when no stream was
	 * found or the copy failed.
	 */
	public boolean getResourceAsFile(String filename, String saveAsName) {
		if (saveAsName == null)
			saveAsName = filename;
		boolean ok = false;
		InputStream is = getResourceAsStream(filename);
		if (is != null) {
			ok = getFile(saveAsName, is);
		}
		if (is != null) {
			try { is.close(); } catch (IOException ioe) { log(ioe); }
		}
		return ok;
	}

	/**
	 * Tries DataFinder first, then LangUtilities. When both give null, the last LangUtilities
	 * exception is logged and null is returned.
	 */
	public InputStream getResourceAsStream(String filename) {
		InputStream is = DataFinder.getStream(filename);
		if (is == null) {
			is = LangUtilities.getResourceAsStream(filename);
		}
		if (is == null) {
			log(LangUtilities.getLastException());
		}
		return is;
	}

	// Save the named resource to a file of the same name
	public boolean getFile(String filename) {

		boolean ok = false;
		try {
			InputStream is = null;
			is = getFileStream(filename);
			if (is != null) {
				ok = getFile(filename, is);
				is.close();
			}
		} catch (Exception e) {
			log(e);
		}

		return ok;
	}

	// Save the stream to the named file
	public boolean getFile(String saveAsFilename, InputStream is) {
		boolean ok = false;
		if (is != null) {
			FileOutputStream fos = null;
			try {
				int size = 50000;
				byte[] chunk = new byte[size];
				fos = new FileOutputStream(saveAsFilename);
				int count = is.read(chunk);
				int iterations = 0;
				while (count > 0) {
					fos.write(chunk, 0, count);
					count = is.read(chunk);
					iterations++;
					if (iterations % 10 == 0)
						Thread.yield();
				}
				fos.close();
				is.close();
				ok = true;
			} catch(Exception e) {
				log(e);
				// Both streams are closed on failure too, so the caller never has to close a
				// stream passed in here.
				try { if (fos != null) fos.close(); is.close(); } catch (IOException ioe) { log(ioe); }
			}
			if (!ok) {
				log("Unable to load " + saveAsFilename);
			}
		} else {
			throw new NullPointerException();
		}
		return ok;
	}

	/**
	 * Makes up to 5 attempts to open the resource, yielding between attempts and logging
	 * exceptions per attempt. Returns null when all attempts fail.
	 */
	public InputStream getFileStream(String filename) throws Exception {
		LineEndingInputFilter stream = null;
		int triesLeft = 5;
		boolean ok = false;

		while (!ok && triesLeft > 0) {

			try {
				InputStream is = getResourceAsStream(filename);
				if (is != null) {
					stream = new LineEndingInputFilter(filename, is);
					ok = true;
				}
			} catch (Exception e) {
				log(e);
			}

			triesLeft--;
			Thread.yield();
		}

		return stream;
	}

	/**
	 * Matching is case-insensitive. Any value other than North, South or East, including "West"
	 * and unknown text, maps to "East".
	 */
	String oppositeBorder(String border) {
		String opposite;
		if (border.equalsIgnoreCase("North"))
			opposite = "South";
		else if (border.equalsIgnoreCase("South"))
			opposite = "North";
		else if (border.equalsIgnoreCase("East"))
			opposite = "West";
		else
			opposite = "East";
		return opposite;
	}

	/**
	 * Both values must be non-empty for authenticating() to return true and for the credentials to
	 * be passed to WebFile.
	 */
	private void getNameAndPassword() {
		username = properties.getProperty(UpdateUserName);
		password = properties.getProperty(UpdatePassword);
	}

	// Launch the wizard
	public void start() {
		log("Starting wizard");
		updateWizard.start();
	}

	/**
	 * Temporary files are deleted before the JVM is terminated, because nothing runs after
	 * System.exit.
	 */
	public void exit() {
		TempFiles.delete();
		System.exit(0);
	}

	// Get the local manifest and download the remote one so they can be compared
	public boolean getManifestFiles() {

		int goods = 0;

		setStatusAndLog(getLocalizedString("PreparingToUpdate"));

		boolean ok = getLocalManifest();
		if (ok)
			ok = getRemoteManifest();

		if (ok) {
			getPropertyList().setProperty(OldManifestFilename, updatedManifestFile.getPath());
			getPropertyList().setProperty(NewManifestFilename, remoteManifestFile.getPath());
			clearStatusBars();
		}

		return ok;
	}

	/**
	 * Always returns true. A failed copy or read falls back to an empty manifest, which makes
	 * every remote entry count as new in isNewFile.
	 */
	public boolean getLocalManifest() {

		boolean ok = true;

		String programManifestFilename = JarManifest.getManifestPathname();
		programManifestFilename = programManifestFilename.replace('/', File.separatorChar);

		Thread.yield();
		// The working copy lives inside updateDir at the same relative path as the program's
		// manifest. copyDirectory later copies it over the program's own manifest.
		updatedManifestFile = new File(updateDir, programManifestFilename);
		// An existing copy is reused rather than copied again from programDir, so entries recorded
		// by an earlier downloadFiles run are kept.
		if (!updatedManifestFile.exists()) {
			// create the directory
			File manifestDir = new File(updateDir, JarManifest.getManifestDirname());
			manifestDir.mkdirs();
			// copy manifest so it exists
			try {
				FileSystem.copyFile(new File(programDir, programManifestFilename), updatedManifestFile);
			} catch(Exception e) {
				log("Unable to copy the original manifest to " + updatedManifestFile);
			}
		} else {
			log("The temporary manifest file (" + updatedManifestFile + ") exists");
		}

		// Animates the summary bar while the manifest is read, then fills it to 100.
		AutoProgressBar apb = new AutoProgressBar(summaryProgressBar);
		apb.start();

		// get local jar manifest
			setStatusAndLog(getLocalizedString("LookAtLocalFiles"));
			try {
				FileInputStream is = new FileInputStream(updatedManifestFile);
				updatedManifest = new JarManifest(is);
				is.close();
			} catch(Exception e) {
				// If we don't have an updated manifest, create one
				updatedManifest = new JarManifest();
				log("The manifest file (" + updatedManifestFile + ") didn't exist.");
			}

		apb.stop();
		UiUtilities.update(summaryProgressBar, 100);

		return ok;
	}

	public boolean getRemoteManifest() {

		boolean ok = true;
		String remoteManifestUrl = extendUrl(extendUrl(updateUrl, "JEX-INF"), "JEX-MANIFEST.MF");

		AutoProgressBar apb = new AutoProgressBar(summaryProgressBar);
		apb.start();

		// get remote jar manifest
		try {
			setStatusAndLog(getLocalizedString("ConnectingTo") + " " + hostName);
			URL url = new URL(remoteManifestUrl);
			setStatusAndLog(getLocalizedString("GettingUpdateList"));
			WebFile wf = new WebFile(errorLog);
			wf.setWebFileProgress(this);
			if (authenticating()) {
				wf.setUsername(username);
				wf.setPassword(password);
				log("set authorization with " + username);
			}
			remoteManifestFile = new File(updatedManifestFile.getParent(), "new.mf");
			wf.getFile(url.toString(), remoteManifestFile);
			// WebFile failures are reported through setWebStatusAndLog, which maps its status text
			// to a localized message.
			if (!wf.isOk()) {
				ok = false;
				setWebStatusAndLog(wf.getStatus());
			}
		} catch(MalformedURLException mfu) {
			setError(getLocalizedString("NoProtocol") + " " + remoteManifestUrl);
			ok = false;
		} catch(Exception e) {
			setError(getLocalizedString("BadNewManifest") + " " + remoteManifestUrl);
			log(e);
			ok = false;
		}

		apb.stop();

		return ok;
	}

	/**
	 * Re-reads both manifests from disk and counts the entries to download. filesToUpdate and
	 * newJarFiles are reset first, so calling it again does not pile up duplicates.
	 */
	public boolean compareFiles() {

		boolean ok = true;
		totalNewFiles = 0;
		filesToUpdate = new Vector();
		newJarFiles = new Vector();

		try {
			updatedManifest = new JarManifest(updatedManifestFile);
			remoteManifest = new JarManifest(remoteManifestFile);
			// For an empty remote manifest countNewFiles is skipped, so totalNewFiles stays 0 and
			// fullUpdateOk is not set by this step.
			if (remoteManifest.getItems().elements().hasMoreElements()) // not an empty manifest
				totalNewFiles = countNewFiles();
		} catch (Exception e) {
			setError(getLocalizedString("UnknownError"));
			log(e);
			ok = false;
		}

		// Published even when the comparison failed, in which case the value is 0.
		getPropertyList().setProperty(TotalNewFiles, totalNewFiles);

		if (ok) {
			if (totalNewFiles > 0)
				clearStatusBars();
			else {
				// With nothing to download, the remote manifest file and the whole update
				// directory, including the local manifest copy, are removed.
				cleanUpManifestFiles();
				removeUpdateDir();
			}
		}

		return ok;
	}

	/**
	 * Does nothing when compareFiles found no new files. The returned flag combines the download
	 * result with the manifest write.
	 */
	public boolean downloadFiles() {

		boolean ok = true;

		if (totalNewFiles > 0) {
			try {
				ok = getFiles();
				try {
					// write out the updated manifest
					FileOutputStream os = new FileOutputStream(updatedManifestFile);
					updatedManifest.write(os);
					os.close();
				} catch (Exception e) {
					ok = false;
					setError(getLocalizedString("BadLocalManifest") + " " + updatedManifestFile.getPath());
				}
			} catch (Exception e) {
				setError(getLocalizedString("UnknownError"));
				log(e);
				ok = false;
			}

			// Deleting new.mf before copyUpdatedFilesToProgramDir keeps it out of the directory
			// copied into programDir.
			cleanUpManifestFiles();

			if (ok)
				clearStatusBars();
		}

		return ok;
	}

	public void cleanUpManifestFiles() {
		if (remoteManifestFile != null) {
			remoteManifestFile.delete();
			remoteManifestFile = null;
		}
	}

	/**
	 * Copies only after every download succeeded and at least one file was new. On success, it
	 * removes the update directory and patches the menus. The outcome is stored as the
	 * FullUpdateOk property.
	 */
	public boolean copyUpdatedFilesToProgramDir() {
		if (fullUpdateOk && totalNewFiles > 0) {
			setStatusAndLog(getLocalizedString("CopyingFiles"));
			AutoProgressBar apb = new AutoProgressBar(summaryProgressBar);
			apb.start();
			// copy new files to installed directory
			try {
				// copyDirectory mirrors the relative paths under updateDir into programDir,
				// including the updated manifest copy.
				FileSystem.copyDirectory(updateDir, programDir);
			} catch (Exception e) {
				fullUpdateOk = false;
				setError("DiskFull");
			}
			if (fullUpdateOk) {
				removeUpdateDir();
				updateMenus();
			}
			apb.stop();
		}

		getPropertyList().setBooleanProperty(FullUpdateOk, fullUpdateOk);

		if (fullUpdateOk && totalNewFiles > 0) {
			clearStatusBars();
		}

		return fullUpdateOk;
	}

	/**
	 * With a program class, it hides the parent, relaunches the program whether or not the update
	 * succeeded, and then exits. Without one, it only shows the final action and status.
	 */
	public void finishUpdate() {

		if (programClass != null) {
			if (fullUpdateOk)
				log("Program updated");
			else {
				log("Unable to update");
				setAction(getLocalizedString("UnableToUpdate"));
			}
			// Restart the program
			try {
				parent.setVisible(false);
				startProgram();
				log("Program launched");
			} catch(Exception e) {
				parent.setVisible(false);
				log(e);
				fullUpdateOk = false;
				setStatusAndLog(getLocalizedString("UnableToStartProgram"));
			}
			exit();
		} else {
			if (fullUpdateOk) {
				setAction(getLocalizedString("Done"));
				if (totalNewFiles > 0)
					setStatusAndLog(getLocalizedString("UpdateComplete"));
				else
					setStatusAndLog(getLocalizedString("NoNewFiles"));
			} else {
				log("Unable to update");
				setAction(getLocalizedString("UnableToUpdate"));
			}
		}
	}

	public Vector getFilesToUpdateList() {
		return filesToUpdate;
	}

	private void removeUpdateDir() {
		// remove the temporary update directory
		FileSystem.removeDirectory(new File(updateDir));
		log("temporary update directory removed");
	}

	/**
	 * Counts remote entries that isNewFile flags, advancing the summary bar once per entry. For
	 * example, 3 remote entries where one has a changed digest and one is missing locally return 2
	 * and show "2" followed by the NewFiles text.
	 */
	private int countNewFiles() {

		int newFilesCount = 0;

		Enumeration upgradeFileEnum = remoteManifest.getItems().elements();
		if (upgradeFileEnum.hasMoreElements()) {
			setStatusAndLog(getLocalizedString("ComparingFiles"));

			String comparing = getLocalizedString("Comparing");
			String of = getLocalizedString("Of");
			int i = 0;
			int size = remoteManifest.getItems().size();
			// summaryProgressBar is used without a null check here, so setStatusPanel must have
			// been called before compareFiles.
			summaryProgressBar.setMaximum(size);
			summaryProgressCount = 0;
			summaryProgressCountUpdates = true;
			Properties upgradeFileProperties;
			String status;
			while (upgradeFileEnum.hasMoreElements()) {
				upgradeFileProperties = (Properties)upgradeFileEnum.nextElement();
				if (isNewFile(upgradeFileProperties))
					newFilesCount++;
				i++;
				summaryProgressCount++;
				status = comparing + " " + String.valueOf(i) + " " + of + " " +  size;
				displaySummaryProgress(status);
				Thread.yield();
			}
			summaryProgressCountUpdates = false;

			if (newFilesCount > 0) {
				setStatusAndLog(String.valueOf(newFilesCount) + " " + getLocalizedString("NewFiles"));
			} else {
				// Nothing needs downloading, so the update counts as complete and finishUpdate
				// reports success.
				fullUpdateOk = true;
				setStatusAndLog(getLocalizedString("NoNewFiles"));
			}
		}

		return newFilesCount;
	}

	/**
	 * Searches the local manifest linearly by Name, and the first local entry with that name
	 * decides. Digests are compared as exact strings. Adding matched entries to filesToUpdate is a
	 * side effect, and a null local manifest returns false without adding anything.
	 */
	private boolean isNewFile(Properties newFileProperties) {

		boolean isNewFile = false;
		if (updatedManifest != null) {
			Properties localFileProperties;
			String newFileName = newFileProperties.getProperty(JarManifest.Name);			
			String newFileHash = newFileProperties.getProperty(JarManifest.SHADigest);
			String localFileName;
			String localFileHash;

			Enumeration localFileEnum;
			boolean foundFile = false;
			localFileEnum = updatedManifest.getItems().elements();

			log("looking up " + newFileName + " with hash" + newFileHash);

			while (localFileEnum.hasMoreElements() && !foundFile) {
				localFileProperties = (Properties)localFileEnum.nextElement();
				localFileName = localFileProperties.getProperty(JarManifest.Name);
				localFileHash = localFileProperties.getProperty(JarManifest.SHADigest);
				if (newFileName.equals(localFileName)) {
					// we found the file, so lets compare digests
					foundFile = true;
					isNewFile = !newFileHash.equals(localFileHash);
					if (isNewFile) {
						filesToUpdate.addElement(newFileProperties);
					}
				}
				Thread.yield();
			}

			// An entry with no local counterpart is queued for download and also recorded in
			// newJarFiles for menu patching, whatever its file type.
			if (!foundFile) {
				isNewFile = true;
				filesToUpdate.addElement(newFileProperties);
				newJarFiles.addElement(newFileName);
			}

		}

		return isNewFile;
	}

	/**
	 * Downloads the queued files in order and stops at the first failure, because the loop tests
	 * fullUpdateOk. The 1-based running count is passed so the status reads like "Updating 2 of
	 * 5".
	 */
	private boolean getFiles() {

		if (totalNewFiles > 0) {
			summaryProgressBar.setMaximum(totalNewFiles);
			summaryProgressCount = 0;
			summaryProgressCountUpdates = true;
			Enumeration e = filesToUpdate.elements();
			fullUpdateOk = true;
			Properties props;
			while (fullUpdateOk && e.hasMoreElements()) {
				props = (Properties)e.nextElement();
				summaryProgressCount++;
				fullUpdateOk = downloadFile(updateUrl, props, summaryProgressCount, totalNewFiles);
				String name = props.getProperty(JarManifest.Name);
				Thread.yield();
			}
			summaryProgressCountUpdates = false;
		}

		return fullUpdateOk;
	}

	/**
	 * Fetches one manifest entry into the same relative path under updateDir. Only a successful
	 * fetch updates the in-memory manifest, so a failed file keeps its old digest and will count
	 * as new again.
	 */
	private boolean downloadFile(String baseUrl, Properties uploadFileProperties, int count, int total) {

		try {

			int size = 50000;
			String progress = getLocalizedString("Of");
			String filename = uploadFileProperties.getProperty(JarManifest.Name);
			// The URL is built from the manifest name before separators are converted, so it keeps
			// forward slashes, while spaces become %20 in extendUrl.
			URL url = new URL(extendUrl(baseUrl, filename));
			filename = filename.replace('/', File.separatorChar);

			String summaryStatus =	getLocalizedString("Updating") + ' ' + String.valueOf(count) + ' ' +
			getLocalizedString("Of") + ' ' + String.valueOf(total) + ' ' +
			getLocalizedString("Files") + '.';
			if (count > 0)
				displaySummaryProgress(summaryStatus);
			else
				displaySummaryProgress(getLocalizedString("ConnectingTo") + " " + url.getHost());

			// Make all parent directories in the path
			File fullFile = new File(updateDir, filename);
			// Rejects names that resolve outside the update directory, e.g. "../x.jar". The
			// exception lands in the catch below and clears filesUpdatedOk.
			if (!isInsideDir(new File(updateDir), fullFile))
				throw new IOException("File name outside update directory: " + filename);
			String parentName = fullFile.getParent(); 
			if (parentName != null) {
				File parentFile = new File(parentName);
				parentFile.mkdirs();
			}

			fileProgressCount = 0;
			fileProgressCountUpdates = true;

			WebFile wf = new WebFile(errorLog);
			wf.setWebFileProgress(this);

			// The property is in minutes and WebFile takes milliseconds, e.g. 5 becomes 5 * 1000 *
			// 60 = 300000. A value of zero or less leaves the WebFile default in place.
			int maxMinsToDownloadFile = properties.getIntProperty(MaxMinsToDownloadFile);
			if (maxMinsToDownloadFile > 0) {
				long maxWait = maxMinsToDownloadFile;
				long millis = 1000;
				long seconds = 60;
				wf.setMaxWait(maxWait * millis * seconds);
				log("Max mins to wait for file to download: " + properties.getProperty(MaxMinsToDownloadFile));
			}

			if (authenticating()) {
				wf.setUsername(username);
				wf.setPassword(password);
			}
			wf.getFile(url.toString(), fullFile);

			if (wf.isOk())
				updateUpdatedManifest(uploadFileProperties);
			else {
				setWebStatusAndLog(wf.getStatus());
				fullUpdateOk = false;
			}

			fileProgressCountUpdates = false;

		} catch(Exception e) {
			setError(getLocalizedString("UnknownError"));
			log(e);
			filesUpdatedOk = false;
		}

		return fullUpdateOk && filesUpdatedOk;
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. The appended separator keeps a
	 * sibling such as "updates2" from passing as being inside "updates", and the directory itself
	 * does not count as inside.
	 */
	private boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * Rebuilds the manifest in its existing order, swapping in the downloaded entry's properties
	 * (name and digest) where the names match. An entry with no match is appended at the end.
	 */
	private void updateUpdatedManifest(Properties uploadFileProperties) {
		String localFileName = uploadFileProperties.getProperty(JarManifest.Name);
		JarManifest newManifest = new JarManifest();
		Enumeration localFileEnum = updatedManifest.getItems().elements();
		Properties localFileProperties;
		boolean replacedFile = false;
		while (localFileEnum.hasMoreElements()) {
			localFileProperties = (Properties)localFileEnum.nextElement();
			if (localFileName.equals(localFileProperties.getProperty(JarManifest.Name))) {
				newManifest.addSection(uploadFileProperties);
				replacedFile = true;
			} else
				newManifest.addSection(localFileProperties);
			Thread.yield();
		}
		if (!replacedFile)
			newManifest.addSection(uploadFileProperties);
		updatedManifest = newManifest;
	}

	/**
	 * JavaMenus holds a comma-separated list of menu files in programDir. They are patched only
	 * when some downloaded file had no local entry before.
	 */
	private void updateMenus() {

		String menus = properties.getProperty(JavaMenus, "");

		if (menus.length() <= 0)
			return;

		Enumeration jarFileEnum = newJarFiles.elements();
		if (jarFileEnum.hasMoreElements()) {
			setStatusAndLog(getLocalizedString("SettingUpMenus"));
		} else {
			return;
		}

		// parse out the menu names:
		Vector<String> menuVector = new Vector<String>();
		// Splits on commas, e.g. "a,b" gives "a" here and "b" as the remainder added after the
		// loop.
		int delim = menus.indexOf(",");
		while (delim != -1) {
			menuVector.addElement(menus.substring(0, delim));
			if (delim + 1 < menus.length()) {
				menus = menus.substring(delim + 1);
				delim = menus.indexOf(",");
			} else {
				menus = "";
				delim = -1;
			}
		}
	
		// and add the last menu
		menuVector.addElement(menus);

		// compose the list of new jars
		String jarList = "";
		// Each name gets a leading path separator and quotes if it contains a space, e.g. on
		// Windows x.jar and "my lib.jar" give ;x.jar;"my lib.jar". This lets the list be appended
		// straight onto an existing classpath.
		while (jarFileEnum.hasMoreElements()) {
			String jarFilename = (String)jarFileEnum.nextElement();
			if (jarFilename.indexOf(" ") != -1) {
				jarFilename = '\"' + jarFilename + '\"';
			}
			jarList += File.pathSeparator + jarFilename;
		}

		// iterate menus:
		Enumeration menuEnum = menuVector.elements();
		while (menuEnum.hasMoreElements()) {
			String menu = (String)menuEnum.nextElement();
			updateMenu(menu, jarList);
		}
	}

	/**
	 * On Windows the menu file is a property list whose "args" value gets the jars. On Unix it is
	 * a script rewritten line by line. Other systems are left untouched, and failures are only
	 * logged.
	 */
	private void updateMenu(String menuFilename, String jarList) {

		if (OS.isWindows()) {

			// open the text file as a property list
			// get the args and add the jar list
			try {
				File menuFile = new File(programDir, menuFilename);
				FileInputStream fis = new FileInputStream(menuFile);
				if (fis != null) {
					PropertyList menuProperties = new PropertyList();
					menuProperties.load(fis);
					fis.close();
					String args = menuProperties.getProperty("args", "");
					args = addJarFileList(args, jarList);
					menuProperties.setProperty("args", args);
					FileOutputStream os = new FileOutputStream(menuFile);
					menuProperties.save(os, "Menu for " + menuFilename);
					os.close();
				} else {
					log("unable to load properties from " + menuFilename);
				}
			} catch(Exception e) {
				log("unable to update menu " + menuFilename);
				log(e);
			}

		} else if (OS.isUnix()) {

			// open the text file as a text file
			// modify the java line and add the jar list
			File menuFile = new File(programDir, menuFilename);
			// The script is copied first so it can be read from the backup while the original is
			// overwritten. The backup is deleted only after a successful rewrite.
			File menuCopyFile = new File(programDir, menuFilename + ".bak");
			try {
				FileSystem.copyFile(menuFile, menuCopyFile);
				FileInputStream fis = new FileInputStream(menuCopyFile);
				FileOutputStream os = new FileOutputStream(menuFile);
				PrintWriter pw = new PrintWriter(os);
				// add the jarList to the classpath of each line that has one
				BufferedReader br = new BufferedReader(new InputStreamReader(fis));
				String line = getLine(br);
				while (line != null) {
					if (line.indexOf(ClasspathSwitch) != -1) {
						line = addJarFileList(line, jarList);
					}
					pw.println(line);
					line = getLine(br);
				}
				pw.close();
				os.close();
				br.close();
				fis.close();
				UnixOS unixOS = new UnixOS();
				// Rewriting the file through FileOutputStream does not keep it executable, so its
				// mode is set again explicitly.
				unixOS.chmod("0744", menuFile.getPath());
				menuCopyFile.delete();
			} catch(Exception e) {
				log("unable to update menu " + menuFilename);
				log(e);
			}
		}
	}

	/**
	 * Locates the classpath text returned by JRE.getClasspath in the command and appends jarList
	 * to it, keeping the text before and after it. For example, if "java -cp a.jar Main x" yields
	 * "a.jar", the result on Unix is "java -cp a.jar:b.jar Main x". Commands without "-cp " or
	 * with no classpath are returned unchanged.
	 */
	private String addJarFileList(String command, String jarList) {

		String newCommand = command;

		if (newCommand.indexOf(ClasspathSwitch) != -1) {
			String classpath = "";
			String trailingStuff = "";
			classpath = JRE.getClasspath(newCommand);
			if (classpath.length() > 0) {
				log("classpath " + classpath);
				int current = newCommand.indexOf(classpath);
				if (current != -1) {
					int next = current + classpath.length();
					if (next < newCommand.length()) {
						trailingStuff = newCommand.substring(next).trim();
						log("other arguments " + trailingStuff);
					}
					// add the jars
					classpath += jarList;
					log("classpath " + classpath);
					String oldBeginning = newCommand.substring(0, current);
					log("newCommand without classpath " + oldBeginning);
					if (!oldBeginning.endsWith(" "))
						oldBeginning += " ";
					newCommand = oldBeginning + classpath;
					log("newCommand with classpath " + newCommand);
					if (!newCommand.endsWith(" "))
						newCommand += " ";
					newCommand += trailingStuff;
					log("newCommand in full " + newCommand);
				}
			}
		}

		return newCommand;
	}

	/**
	 * Returns null as soon as the reader reports not ready, which ends the Unix rewrite loop as if
	 * the end of the file had been reached.
	 */
	private String getLine(BufferedReader br) throws IOException {
		String line;
		if (br.ready()) {
			line = br.readLine();
		} else {
			line = null;
		}
		return line;
	}

	/**
	 * Marks the update as ok before launching. A null main class name clears the flag again and is
	 * logged as an error.
	 */
	void startProgram() {
		fullUpdateOk = true;
		setAction(getLocalizedString("StartingProgram"));
		String mainClassName = getMainClassName();
		if (mainClassName != null) {
			runProgram(mainClassName);
		} else {
			setError("Main Class  null");
			fullUpdateOk = false;
		}
	}

	/**
	 * Each program argument is wrapped in double quotes after the class name. Temporary files are
	 * deleted before the launch because exit follows soon after.
	 */
	void runProgram(String mainClassName) {
		try {
			String commandName = mainClassName;
			for (int n = 0; n < programArgs.length; n++) {
				commandName += " \"" + programArgs[n] + '\"';
			}
			String userClasspath = properties.getProperty(UserClasspath);
			String jvmParameters = properties.getProperty(JvmParameters);
			boolean useJavaConsole = properties.getBooleanProperty(UseJavaConsole);
			boolean useSwing = properties.getBooleanProperty(UseSwing);
			log("Running: \"" + commandName + "\" in directory \"" + programDir + "\" with classpath of \"" + userClasspath + "\" using jvm parameters \"" + jvmParameters + '\"');
			setVisible(false);
			TempFiles.delete();
			JRE.launchCommand(commandName, userClasspath, jvmParameters, new File(programDir), useJavaConsole, useSwing);
		} catch(Exception e) {
			log(e);
			log(e.getMessage());
		}
	}

	/**
	 * Strips a trailing ".class", e.g. "app.Main.class" becomes "app.Main". programClass must be
	 * non-null, which finishUpdate checks before starting the program.
	 */
	String getMainClassName() {
		String mainClassName = programClass;
		if (mainClassName.endsWith(".class"))
			mainClassName = mainClassName.substring(0, mainClassName.lastIndexOf('.'));
		return mainClassName;
	}

	/**
	 * Places the container's current bounds at the screen centre, e.g. a 400-wide window on a
	 * 1280-wide screen goes to x = 440.
	 */
	void centerOnScreen(Container container) {
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screenSize = tk.getScreenSize();
		Rectangle box = container.getBounds();
		container.setLocation((screenSize.width - box.width) / 2, (screenSize.height - box.height) / 2);
		container.paintAll(container.getGraphics());
	}

	void clearStatusBars() {
		displaySummaryProgress("");
		displayFileProgress("");
	}

	/**
	 * The action, summary and file setters ignore updates until their labels are registered
	 * through the set...Panel methods.
	 */
	void setAction(String value) {
		if (action != null) {
			if (value.length() > MaxMessageWidth)
				value = value.substring(0, MaxMessageWidth) + "...";
			UiUtilities.update(action, value);
		}
	}

	void setSummaryStatus(String value) {
		if (status != null) {
			if (value.length() > MaxMessageWidth)
				value = value.substring(0, MaxMessageWidth) + "...";
			UiUtilities.update(status, value);
		}
	}

	void setFileStatus(String value) {
		if (fileStatus != null) {
			if (value.length() > MaxMessageWidth)
				value = value.substring(0, MaxMessageWidth) + "...";
			UiUtilities.update(fileStatus, value);
		}
	}

	void setStatusAndLog(String value) {
		setSummaryStatus(value);
		log(value);
	}

	/**
	 * The summary and file labels show generic text pointing to the error log, while the detail
	 * goes only to the update log.
	 */
	void setError(String value) {
		setSummaryStatus(getLocalizedString("UnableToUpdate"));
		setFileStatus(getLocalizedString("SeeErrorsLog"));
		log(value);
	}

	/**
	 * Maps WebFile status strings to localized messages. The 401 and 404 checks must come before
	 * the general "Bad HTTP return code" branch, which would otherwise catch them. Those two go to
	 * the file label and the error log, other HTTP failures add programDir to the message, and
	 * unknown statuses are shown as they are.
	 */
	void setWebStatusAndLog(String status) {
		String value = status;
		String errLog = "";
		boolean error = false;
		if (status.equals("Ok"))
			value = getLocalizedString("");
		else if (status.equals("Timed out"))
			value = getLocalizedString("TimedOut");
		else if (status.equals("Data incomplete") || status.equals("Error receiving data"))
			value = getLocalizedString("ErrorGettingData");
		else if (status.equals("Unknown host (DNS error)"))
			value = getLocalizedString("DnsError");
		else if (status.equals("Unknown host"))
			value = getLocalizedString("UnknownHost");
		else if (status.equals("Unknown local host"))
			value = getLocalizedString("UnknownLocalHost");
		else if (status.startsWith("Bad HTTP return code: ") && status.indexOf("401") != -1) {
			value = getLocalizedString("NeedAuthorization");
			errLog = getLocalizedString("MissingControlFile");
			error = true;
		} else if (status.startsWith("Bad HTTP return code: ") && status.indexOf("404") != -1) {
			value = getLocalizedString("FileNotFound");
			errLog = getLocalizedString("GetTechSupport");
			error = true;
		} else if (status.equals("Unable to create HTTP stream") ||
			status.equals("HTTP server not available") ||
			status.startsWith("Bad HTTP return code: ") ||
			status.equals("HTTP header incomplete") ||
			status.startsWith("Got invalid HTTP status: ") ||
			status.equals("Bad HTTP header") ||
			status.equals("Unable to create socket")) {
				value = getLocalizedString("HttpError") + ' ' + programDir;
		}

		if (error) {
			setSummaryStatus(getLocalizedString("UnableToUpdate"));
			setFileStatus(value);
			logError(errLog);
		} else
			setStatusAndLog(value);
	}

	/**
	 * The bar moves only while a counting loop has set summaryProgressCountUpdates, so
	 * clearStatusBars clears only the labels outside such a loop.
	 */
	void displaySummaryProgress(String status) {
		if (summaryProgressBar != null) {
			if (summaryProgressCountUpdates)
				UiUtilities.update(summaryProgressBar, summaryProgressCount);
		}
		setSummaryStatus(status);
	}

	void displayFileProgress(String status) {
		if (fileProgressBar != null) {
			if (fileProgressCountUpdates)
				UiUtilities.update(fileProgressBar, (int)fileProgressCount);
		}
		setFileStatus(status);
	}

	String getLocalizedString(String key) {
		return locale.getString(key);
	}

	public LocaleTranslator getCurrentLocale() {
		return locale;
	}

	public String getLanguage() {
		return locale.getLanguage();
	}

	String extendUrl(String url, String suffix) {
		final String HttpPrefix = "http://";
		final String HttpsPrefix = "https://";
		String temp = url;
		if (temp.startsWith(HttpPrefix) == false && temp.startsWith(HttpsPrefix) == false)
			temp = HttpPrefix + temp;
		if (temp.endsWith("/") == false)
			temp += "/";
		temp += suffix;

		// convert spaces to %20
		int spaceIndex = temp.indexOf(' ');
		while (spaceIndex != -1) {
			String beginning = temp.substring(0, spaceIndex);
			String ending = temp.substring(spaceIndex + 1);
			temp = beginning + "%20" + ending;
			spaceIndex = temp.indexOf(' ');
		}

		return temp;
	}

	/**
	 * The plain log methods write only to the update log. The logError variants write to both the
	 * update log and the error log.
	 */
	void log(String s) {
		updateLog.write(s);
	}

	void log(Throwable t) {
		updateLog.write(t);
	}

	void log(String s, Throwable t) {
		log(s);
		log(t);
	}

	void logError(String s) {
		updateLog.write(s);
		errorLog.write(s);
	}

	void logError(Throwable t) {
		updateLog.write(t);
		errorLog.write(t);
	}

	void logError(String s, Throwable t) {
		updateLog.write(s);
		updateLog.write(t);
		errorLog.write(s);
		errorLog.write(t);
	}

	public PropertyList getPropertyList() {
		return properties;
	}

	public static String getProperty(String name) {
		return getProperty(name, "");
	}

	/**
	 * Reads the shared static list, so an updater must have been constructed successfully before
	 * this is called.
	 */
	public static String getProperty(String name, String defaultValue) {
		return properties.getProperty(name, defaultValue);
	}

	/**
	 * Loads update.control from the JExpress temporary directory into the shared list. A missing
	 * or unreadable file is logged and returns false, leaving the defaults in force.
	 */
	private boolean loadPropertyList() {
		boolean ok = true;

		setSummaryStatus(getLocalizedString("LoadProperties"));

		try {
			FileInputStream fis = new FileInputStream(updatePropertiesFilename());
			if (fis != null) {
				properties.load(fis);
				fis.close();
			} else {
				ok = false;
				log("unable to load properties");
			}
		} catch(Exception e) {
			ok = false;
			log("unable to load properties");
			log(e);
		}

		return ok;
	}

	public boolean savePropertyList() {

		boolean saved;

		try {
			FileOutputStream fos = new FileOutputStream(updatePropertiesFilename());
			properties.save(fos, "JExpress Update Properties");
			fos.close();
			saved = true;
		} catch (Exception e) {
			log("Unable to save options to " + updatePropertiesFilename());
			log(e);
			saved = false;
		}

		return saved;
	}

	/**
	 * Computed once and cached, so later changes to tempDirFile do not move the control file.
	 */
	private String updatePropertiesFilename() {
		if (updatePropertiesName == null || updatePropertiesName.length() <= 0) {
			updatePropertiesName = new File(tempDirFile, "update.control").getPath();
			log("updatePropertiesName " + updatePropertiesName);
		}
		return updatePropertiesName;
	}

	boolean authenticating() {
		return username != null && username.length() > 0 &&
			password != null && password.length() > 0;
	}

	/**
	 * Keeps only the last path segment, e.g. a URL ending "/lib/app.jar" gives "app.jar" for the
	 * progress text.
	 */
	public void setUrl(URL url) {
		filename = url.toString();
		int index = filename.lastIndexOf("/");
		if (index >= 0)
			filename = filename.substring(index + 1);
	}

	/**
	 * Shows the percentage and byte counts, e.g. 250000 of 1000000 bytes gives 25%. With no known
	 * total only the file name is shown.
	 */
	public void setBytesReceived(long bytes) {
		fileProgressCount = bytes;
		if (totalBytes > 0) {
			float fraction = bytes / (float)totalBytes;
			int percent = (int)(fraction * 100);
			displayFileProgress(filename + " (" + String.valueOf(percent) + "%,   " +
			(int)bytes + ' ' + getLocalizedString("Of") + ' ' + (int)totalBytes + ')');
		} else {
			displayFileProgress(filename);
		}
	}

	/**
	 * The file bar's maximum takes the total as an int, so the bar and the received count use the
	 * same scale.
	 */
	public void setTotalBytes(long bytes) {
		totalBytes = bytes;
		if (fileProgressBar != null)
			fileProgressBar.setMaximum((int)bytes);
	}

	/**
	 * Fills the file bar to its maximum, whatever the done flag.
	 */
	public void setDone(boolean done) {
		if (fileProgressBar != null) {
			int max = fileProgressBar.getMaximum();
			UiUtilities.update(fileProgressBar, max);
		}
	}

	public boolean getFullUpdateOk() {
		return fullUpdateOk;
	}

	public JPanel getLogoPanel() {
		return logoPanel;
	}

	/**
	 * Must be called before compareFiles and downloadFiles, because countNewFiles and getFiles set
	 * the bar's maximum without a null check.
	 */
	public void setStatusPanel(JLabel statusLabel, JProgressBar summaryProgressBar) {
		status = statusLabel;
		this.summaryProgressBar = summaryProgressBar;
	}

	public void setFilePanel(JLabel statusLabel, JProgressBar fileProgressBar) {
		fileStatus = statusLabel;
		this.fileProgressBar = fileProgressBar;
	}

	public void setActionPanel(JLabel actionLabel) {
		action = actionLabel;
	}

	public static JExpressUpdater getUpdater() {
		return updater;
	}

	/**
	 * Sets up logs and locale, derives the directories and host, loads the control properties and
	 * builds the panel. The locale must exist before loadPropertyList, and the properties must be
	 * loaded before createPanel reads the image settings.
	 */
	public JExpressUpdater(Container inParent, String inProgramDir, String inUpdateUrl, String inProgramClass, String[] inProgramArgs) {

		parent = inParent;
		updater = this;
		// A default under the working directory is set first, then replaced by programDir/JExpress
		// further down once the program directory has been decoded.
		TempFiles.setDefaultDirectory(new File(System.getProperty("user.dir", "."), "JExpress"));
	
		Log.setUseTempDirectory(true);

		errorLog = new Log("errors");
		errorLog.setLogging(true);

		updateLog = new Log("jupdate");

		locale = new LocaleTranslator(".resources");
	
		// The program directory may arrive URL-encoded and is decoded before any path is built
		// from it.
		inProgramDir = UrlEnDecoder.decode(inProgramDir);

		programDir = inProgramDir.trim();
		updateUrl = inUpdateUrl.trim();
		programArgs = inProgramArgs;
		hostName = updateUrl;

		if (hostName.lastIndexOf('/') != -1) {
			int firstDoubleSlash = hostName.indexOf("//");
			int lastSlash = hostName.lastIndexOf('/');
			while (firstDoubleSlash + 1 < lastSlash && firstDoubleSlash != -1 && lastSlash > 0) {
				hostName = hostName.substring(0, lastSlash);
				firstDoubleSlash = hostName.indexOf("//");
				lastSlash = hostName.lastIndexOf('/');
			}
		}

		if (inProgramClass != null)
			programClass = inProgramClass.trim();

		boolean initOk = true;
		tempDirFile = new File(inProgramDir, "JExpress");
		try {
			TempFiles.setDefaultDirectory(tempDirFile);
			updateDir = new File(tempDirFile, "updates").getPath();
		} catch(Exception e) {
			initOk = false;
			UiUtilities.awtNoteError("Bad program directory name: " + inProgramDir);
		}

		if (initOk) {
			properties = new PropertyList();
			loadPropertyList();

			// Look and feel
			UiUtilities.setLookAndFeel();
			// An opt-in switch to the cross-platform look and feel. If setting it fails, the look
			// chosen by setLookAndFeel stays.
			if (properties.getBooleanProperty("metalLookAndFeel", false)) {
				try {
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				} catch(Exception e) {}
			}

			createPanel();

			// The computed paths are stored after the panel is built, so the wizard and
			// savePropertyList see the values for this run rather than those loaded from
			// update.control.
			properties.setProperty(HostName, hostName);
			properties.setProperty(UpdateUrl, inUpdateUrl);
			properties.setProperty(UpdateDir, updateDir);
			properties.setProperty(ProgramDir, inProgramDir);
			if (inProgramClass != null)
				properties.setProperty(ProgramClass, inProgramClass);

			getNameAndPassword();

			log("Host name " + hostName);
			log("Update URL " + inUpdateUrl);
			log("Update dir " + updateDir);
			log("Program dir " + inProgramDir);
			if (username != null)
			log("User name " + username);
			// Only the presence of a password is logged, never its value.
			if (password != null)
			log("Password ********");
			if (inProgramClass != null) {
				log("Program main class: " + programClass);
				for (int i = 0; i < programArgs.length; i++)
					log("Arg [" + i + "] is " + programArgs[i]);
			} else {
				log("Update on-demand");
			}
		}
	}
}
