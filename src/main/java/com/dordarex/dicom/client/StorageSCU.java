/*
 * Sends DICOM files to a remote node as asynchronous storage requests and then asks for storage
 * commitment on the sent instances, from a Swing applet that can also run standalone through main.
 * Each button's listener builds a fresh parameter object from the shared Properties and configures
 * the StorageCmtSCU. It then runs an optional preprocess step on the event thread and, if that
 * succeeds, runs execute on a new thread that re-enables the buttons when it ends. The fields
 * filesToSend, commitAttribs and canceled are shared between the event thread and worker threads,
 * and they decide which buttons are enabled.
 */
package com.dordarex.dicom.client;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.TagValue;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.codec.Compression;
import com.garberex.dicom.network.Abort;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.Response;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.IAssociationListener;
import com.dordarex.dicom.framework.VerboseAssociation;
import com.dordarex.dicom.legacy.DordarexInputStream;
import com.dordarex.dicom.service.Resampler;
import com.dordarex.dicom.service.StorageCmtSCU;
import com.dordarex.dicom.ui.AppletFrame;
import com.dordarex.dicom.ui.DocumentOutputStream;
import com.dordarex.dicom.ui.JAutoScrollPane;
import com.dordarex.dicom.ui.JFileListDialog;
import com.dordarex.dicom.ui.JPropertiesTable;
import com.dordarex.dicom.ui.JSizeColumnsToFitTable;
import com.dordarex.dicom.ui.JDordarexButton;
import com.dordarex.dicom.util.CheckParam;
import com.dordarex.dicom.util.UIDUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

/**
 * Applet whose buttons drive a StorageCmtSCU, with a tabbed view of the editable properties, the
 * commit table and the log.
 */
public class StorageSCU extends javax.swing.JApplet {
    
    private JButton connectButton = new JButton("Connect");
    private JButton releaseButton = new JButton("Release");
    private JButton echoButton = new JButton("Echo");
    private JButton sendButton = new JButton("Send");
    private JButton sendMultiButton = new JButton("Send *");
    private JButton cancelButton = new JButton("Cancel");
    private JButton commitButton = new JButton("Commit");
    private JButton startButton = new JButton("Start");
    private JButton stopButton = new JButton("Stop");
    private JPanel controlPanel = new JPanel(new GridLayout(0, 5));
    private JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.LEFT);
    private JTextArea logTextArea = new JTextArea();
    private Document logDoc = logTextArea.getDocument();
    /**
     * Autoflushing stream that writes into the log text area's document; the storage table model
     * and Debug output both share it.
     */
    private PrintStream log = new PrintStream(new DocumentOutputStream(logDoc, 50000), true);
    /**
     * Collects a row per stored instance through the listeners that sendFile passes to each store
     * call; the Commit action reads references and commit status from it.
     */
    private StorageCmtTableModel tableModel = new StorageCmtTableModel(log);
    private JTable commitTable = new JSizeColumnsToFitTable(tableModel);
    private JProgressBar progressBar = new JProgressBar();	
    /**
     * Created on first use and then reused, so the dialog keeps its last directory between
     * choices.
     */
    private JFileChooser fileChooser = null;
    private JFileListDialog fileListDlg = null;
    /**
     * Package-visible so main can save this instance's properties when the window closes.
     */
    Properties properties = null;
    /**
     * Rebuilt from properties on every button click, so property edits take effect at the next
     * action.
     */
    private StorageSCUParam param = null;
    private StorageCmtSCU scu = new StorageCmtSCU();
    /**
     * Non-null from a Send choice until the send loop ends; while set, Send, Send * and Echo are
     * disabled and Cancel is enabled.
     */
    private java.io.File[] filesToSend = null;
    /**
     * Non-null while a commitment request is built and sent, which keeps the Commit button
     * disabled.
     */
    private DicomObject commitAttribs = null;
    /**
     * Volatile because Cancel sets it on one thread while the send loop reads it on another.
     */
    private volatile boolean canceled = false;
    
    /**
     * Reads the whole file into dcm, closing the stream even when the read fails, and returns the
     * file's transfer syntax constant, which sendFile compares with the negotiated one.
     */
    private int loadDicomObject(DicomObject dcm, java.io.File f) 
    throws java.io.IOException, DicomException, IllegalValueException, UnknownUIDException {
        DordarexInputStream dis = new DordarexInputStream(new java.io.FileInputStream(f));
        try { 
            dis.read(dcm);
        } finally {
            dis.close();
        }
        int tsuid = dis.getTransferSyntaxId(dcm);
        if (Debug.DEBUG > 0)
            log.println("Load from " + f + '['
                    + dis.getFormatName() 
                    + '-' 
                    + UID.getUIDEntry(tsuid).getName() + ']');
        dcm.getFileMetaInformation();
        return tsuid;
    }
    
    /**
     * Edits the dataset in a fixed order: private groups, anonymizing, filling attributes, pixel
     * replacement, then transcoding, so the transcoding sees the final pixel data. Any exception
     * is printed to the log, so the send loop goes on with the next file.
     */
    private void sendFile(java.io.File f) {
        try {
            DicomObject dcm = new DicomObject();
            int tsuid = loadDicomObject(dcm, f);
            if (param.isSkipPrivate()) 
                skipPrivate(dcm);
            if (param.isAnonymize())
                anonymize(dcm);
            if (param.isDicomize())
                dicomize(dcm);
            // 1184: pixel data
            if (dcm.getSize(1184) == 1) {
                // The icon factory takes precedence over resampling; after it runs, tsuid is
                // overwritten with 8196, so the next comparison uses that value and not the file's
                // own syntax.
                if (param.getIconFactory() != null) {
                    param.getIconFactory().createJpegDicomObject(dcm);
                    tsuid = 8196;
                } else if (param.isResample())
                    resample(dcm);
            }
            // 62: SOP class UID, 63: SOP instance UID
            String cuid = dcm.getS(62);
            String iuid = dcm.getS(63);
            DimseExchange con = scu.getConnection();
            // The presentation context is chosen by SOP class, and its accepted transfer syntax
            // decides whether the pixel data must be transcoded.
            byte pcid = con.getPresentationContext(UID.getUIDEntry(cuid).getConstant());
            int atsuid = con.getTransferSyntax(pcid).getConstant();
            if (atsuid != tsuid)
                changeTS(dcm, tsuid, atsuid);
            // 464: number of frames
            if (param.isSplitMultiFrame() && dcm.getSize(464) > 0) {
                // Frame size is total bytes divided by the frame count; for example, 3,000,000
                // bytes over 3 frames gives 1,000,000-byte frames, and any remainder from the
                // integer division is not copied.
                byte [] pxlData = (byte[]) dcm.get(1184);
                int numf = dcm.getI(464);
                byte [] frame = new byte[pxlData.length / numf];
                // The frame count is removed and the pixel data is replaced by one frame buffer,
                // so each store sends a single-frame object.
                dcm.deleteItem(464);
                dcm.set(1184, frame);
                for (int i = 0; i < numf; ++i) {
                    // The same buffer is refilled for each frame, and each frame gets a newly
                    // generated SOP instance UID before its store.
                    System.arraycopy(pxlData, frame.length * i, frame, 0, frame.length);
                    String siid = UIDUtils.createUID();
                    dcm.set(63, siid);
                    con.cstoreAsync(pcid, cuid, siid, 
                                    param.getPriority(), dcm, tableModel.getStorageListener(dcm, f.toString()));
                }
            } else {
                con.cstoreAsync(pcid, cuid, iuid, 
                                param.getPriority(), dcm, tableModel.getStorageListener(dcm, f.toString()));
            }
        } catch (Exception e) {
            e.printStackTrace(log);
        }
    }

    /**
     * Only these three constants count as uncompressed; every other syntax is handled as
     * compressed by changeTS.
     */
    private boolean isPixelDataNative(int tsuid) {
        // uncompressed transfer syntaxes
        switch (tsuid) {
            case 8193:
            case 8194:
            case 8195:
                return true;
        }
        return false;
    }
    
    /**
     * Decompresses first when the source is compressed and then compresses when the target is; for
     * two uncompressed syntaxes, for example 8193 to 8194, neither step runs.
     */
    private void changeTS(DicomObject dcm, int tsuid, int atsuid) 
        throws DicomException, java.io.IOException {
        Compression c = new Compression(dcm);
        if (!isPixelDataNative(tsuid)) {
            if (Debug.DEBUG > 0)
                log.println("Decompress pixel data");
            c.decompress();
        }
        if (!isPixelDataNative(atsuid)) {
            if (Debug.DEBUG > 0)
                log.println("Compress pixel data");
            c.compress(atsuid);
        }
    }
    
    /**
     * Overwrites both values from the parameters whether or not the dataset already had them.
     */
    private void anonymize(DicomObject dcm) throws DicomException {
        // 147: patient name, 148: patient ID
        dcm.set(147, param.getAnonymizeNewName());
        dcm.set(148, param.getAnonymizeNewID());
        if (Debug.DEBUG > 0)
            log.println("Patient Name & Patient ID were anonymized");
    }
    
    /**
     * Each attribute is set from the parameters when it is absent (size zero or less); the study,
     * series and SOP instance UIDs are also replaced when their parameter flag forces it, while
     * the SOP class UID is only filled when missing.
     */
    private void dicomize(DicomObject dcm) throws DicomException {
        // 425: study instance UID
        if (dcm.getSize(425) <= 0
                || param.isStudyInstanceUID()) {
            dcm.set(425, param.getStudyInstanceUID());
            if (Debug.DEBUG > 0)
                log.println("Set StudyInstanceUID");
        }
        // 426: series instance UID
        if (dcm.getSize(426) <= 0 
                || param.isSeriesInstanceUID()) {
            dcm.set(426, param.getSeriesInstanceUID());
            if (Debug.DEBUG > 0)
                log.println("Set SeriesInstanceUID");
        }
        if (dcm.getSize(62) <= 0) {
            dcm.set(62, param.getSOPClassUID());
            if (Debug.DEBUG > 0)
                log.println("Set SOPClassUID");
        }
        if (dcm.getSize(63) <= 0 
                || param.isSOPInstanceUID()) {
            dcm.set(63, param.getSOPInstanceUID());
            if (Debug.DEBUG > 0)
                log.println("Set SOPInstanceUID");
        }
        // 462: photometric interpretation
        if (dcm.getSize(462) <= 0) {
            dcm.set(462, param.getPhotometric());
            if (Debug.DEBUG > 0)
                log.println("Set Photometric Interpretation");
        }
        // 461: samples per pixel
        if (dcm.getSize(461) <= 0) {
            // Samples per pixel follows the configured photometric value, not the dataset's: "RGB"
            // gives 3, anything else gives 1.
            dcm.set(461,
                    new Integer("RGB".equals(param.getPhotometric()) ? 3 : 1));
            if (Debug.DEBUG > 0)
                log.println("Set Samples Per Pixel");
        }
    }  
    
    private void resample(DicomObject dcm) throws DicomException {
        // Resampler reports whether it changed the image, and that result is only used for
        // logging.
        if (Resampler.resample(dcm, param.getMaxRows(), param.getMaxColumns())) {
            if (Debug.DEBUG > 0)
                log.println("Resample Image");
        }
    }  
    
    /**
     * Removes every group with an odd group number, which DICOM reserves for private data.
     */
    private void skipPrivate(DicomObject dcm) {
        boolean skipped = false;
        for (Enumeration it = dcm.enumerateVRs(true, true);
                it.hasMoreElements();) {
            int group = ((TagValue) it.nextElement()).getGroup(); 
            // The containsGroup check skips groups already removed when an earlier element of the
            // same group was visited.
            if ((group & 1) != 0
                    && dcm.containsGroup(group)) {
                dcm.removeGroup(group);
                skipped = true;
            }
        }
        if (skipped && Debug.DEBUG > 0)
            log.println("Private Tags were skipped");
    }
    
    /**
     * Lets the user pick a file or a directory; a picked file stands for its parent directory,
     * whose files the list dialog then offers for selection. Returns null when the chooser is
     * cancelled.
     */
    private java.io.File[] chooseFiles() {
        java.io.File selected = chooseFile("Select Directory", "Select",
                JFileChooser.FILES_AND_DIRECTORIES);
        if (selected == null)
            return null;
        if (fileListDlg == null)
            fileListDlg = new JFileListDialog(null, "Send files");
        return fileListDlg.getSelectedFiles(selected.isDirectory() 
                ? selected 
                : new java.io.File(selected.getParent()));
    }
    
    /**
     * Selects every row not yet committed and clears the rest; marking the selection as adjusting
     * groups the per-row changes into one update for listeners.
     */
    private void autoSelectToCommit() {
        int n = tableModel.getRowCount();
        ListSelectionModel selModel = commitTable.getSelectionModel();
        selModel.setValueIsAdjusting(true);
        for (int i = 0; i < n; ++i) {
            if (tableModel.isCommited(i))
                selModel.removeSelectionInterval(i,i);
            else
                selModel.addSelectionInterval(i,i);
        }
        selModel.setValueIsAdjusting(false);
    }
    
    /**
     * Derives all button states from the connection, the commitment server and the pending-work
     * fields; errors from the scu queries are logged and leave the buttons as they were.
     */
    private void enableButtons() {
        try {
            connectButton.setEnabled(!scu.isConnected());
            releaseButton.setEnabled(scu.isConnected());
            // 4097: verification SOP class
            echoButton.setEnabled(filesToSend == null 
                                && scu.isEnabled(4097));
            sendButton.setEnabled(filesToSend == null && scu.isConnected());
            sendMultiButton.setEnabled(filesToSend == null && scu.isConnected());
            cancelButton.setEnabled(filesToSend != null);
            startButton.setEnabled(!scu.isServerRunning());
            stopButton.setEnabled(scu.isServerRunning());
            // 4100: storage commitment SOP class
            commitButton.setEnabled(scu.isServerRunning() 
                                && commitAttribs == null
                                && scu.isEnabled(4100));
        } catch (Exception e) {
            e.printStackTrace(log);
        }
    }
    
    /**
     * With five grid columns, the adding order gives the two rows: connect, echo, send, start and
     * the extra button, then release, cancel, send many, stop and commit.
     */
    private void initControlPanel() {
        controlPanel.add(connectButton);
        controlPanel.add(echoButton);
        controlPanel.add(sendButton);
        controlPanel.add(startButton);        
        controlPanel.add(new JDordarexButton(isApplet() 
                                ? getAppletContext()
                                : null));
        controlPanel.add(releaseButton);        
        controlPanel.add(cancelButton);
        controlPanel.add(sendMultiButton);
        controlPanel.add(stopButton);
        controlPanel.add(commitButton);
    }
    
    /**
     * Only socket closing matters here; the other callbacks are left empty.
     */
    private final IAssociationListener assocListener = new IAssociationListener() {

		public void associateRequestReceived(VerboseAssociation assoc, Request req) {}

		public void associateResponseReceived(VerboseAssociation assoc, Response rsp) {}

		public void associateRequestSent(VerboseAssociation assoc, Request req) {}

		public void associateResponseSent(VerboseAssociation assoc, Response rsp) {}

		public void releaseRequestReceived(VerboseAssociation assoc) {}

		public void releaseResponseReceived(VerboseAssociation assoc) {}

		public void releaseRequestSent(VerboseAssociation assoc) {}

		public void releaseResponseSent(VerboseAssociation assoc) {}

		public void abortReceived(VerboseAssociation assoc, Abort abort) {}

		public void abortSent(VerboseAssociation assoc, int source, int reason) {}

		public void socketClosed(VerboseAssociation assoc) {
            // Queued on the Swing event thread so the buttons are updated there after the
            // connection closes.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    enableButtons();
                }
            });		
		}
    	
    };    
        
    
    private final ActionListener onConnect = new MyActionListener() {
        void execute() throws Exception {
            try {
                // The listener is added only when the connect call left the scu connected, so a
                // failed connect registers nothing.
                scu.connect(param.getHost(), param.getPort(), param.getRequest());
                if (scu.isConnected())
                    scu.getConnection().addAssociationListener(assocListener);
            } catch (SecurityException se) {
                // A security refusal is logged, and the policy file page is opened for the user.
                log.println(se.getMessage());
                showPolicyFile();
            }
        }
    };
    
    private final ActionListener onRelease = new MyActionListener() {
        void execute() throws Exception {
            scu.release();
        }
    };
    
    private final ActionListener onEcho = new MyActionListener() {
        void execute() throws Exception {
            scu.echo();
        }
    };
    
    private final ActionListener onStart = new MyActionListener() {
        void execute() throws Exception {
            scu.start(param.getStorageCmtPort());
        }
    };
    
    private final ActionListener onStop = new MyActionListener() {
        void execute() throws Exception {
            scu.stop(param.isStorageCmtAbort(), false);
        }
    };
    
    private final ActionListener onSend = new SendActionListener() {
        // Runs on the event thread; returning false when the chooser is cancelled means no worker
        // thread starts.
        boolean preprocess() throws Exception {
            java.io.File f = chooseFile("Send file", "Send",
                    JFileChooser.FILES_ONLY);
            if (f == null)
                return false;
            filesToSend = new java.io.File[] { f };
            return true;
        }
    };
    
    private final ActionListener onSendMulti = new SendActionListener() {
        boolean preprocess() throws Exception {
            filesToSend = chooseFiles();
            return filesToSend != null;
        }
    };
    
    /**
     * Only raises the flag; the send loop checks it before each file, so the file in progress
     * still completes.
     */
    private final ActionListener onCancel = new MyActionListener() {
        void execute() throws Exception {
            canceled = true;
        }
    };
    
    private final ActionListener onCommit = new MyActionListener() {
        // When the Commit tab is not showing, uncommitted rows are selected automatically; when it
        // is showing, the user's own selection is used as is.
        boolean preprocess() throws Exception {
            if (tabbedPane.getSelectedIndex() != 1)
                autoSelectToCommit();
            int[] selected = commitTable.getSelectedRows();
            if (selected.length == 0) {
                log.println("no selected sop instances to commit");
                return false;
            }
            // Set before actionPerformed calls enableButtons, so Commit is already disabled when
            // the worker starts.
            commitAttribs = new DicomObject();
            // 121: referenced SOP sequence
            for (int i = 0; i < selected.length; ++i)
                commitAttribs.append(121, tableModel.getSopReferenceAt(selected[i]));               
            return true;
        }
        
        void execute() throws Exception {            
            try {
                scu.commit(commitAttribs, tableModel.getCmtResultListener());
            } finally {
                // Cleared after the request, failed or not, which enables the Commit button again.
                commitAttribs = null;
            }
            // With auto-release set, the association is released only after the commit call
            // returns without throwing.
            if (param.isStorageCmtAutoRelease())
                scu.release();
        }
    };
    
    private final javax.swing.event.ChangeListener onTabbedPane = new javax.swing.event.ChangeListener() {
        public void stateChanged(javax.swing.event.ChangeEvent e) {
            // Index 1 is the Commit tab, from the order in initTabbedPane.
            if (tabbedPane.getSelectedIndex() == 1)
                autoSelectToCommit();
        }
    };

    /**
     * Standalone runs get their applet context from AppletFrame, so any other context means the
     * code runs as a real applet.
     */
    private boolean isApplet() {
        return !(getAppletContext() instanceof AppletFrame);
    }
    
    public static void main(String[] args) {
        try {
            // Takes the properties file from the first argument, or the default name in the
            // working directory.
            final String propFile = args.length > 0 ? args[0] : "StorageSCU.properties";
            final StorageSCU scu = new StorageSCU(loadProperties(propFile));
            new AppletFrame("StorageSCU v1.7.35", scu, 500, 400, new WindowAdapter() {
                // The properties are saved before exit; a failed save is printed, and the program
                // still exits.
                public void windowClosing(WindowEvent we) {
                    try {
                        storeProperties(propFile, scu.properties);
                    } catch (Exception e) {
                        System.out.println(e.getMessage());		    			
                    }
                    System.exit(0);
                }	        
            });	        
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
    }
    
    /**
     * Leaves properties null, so init fills them from applet parameters or the bundled default
     * resource.
     */
    public StorageSCU() {}
    
    protected StorageSCU(Properties props) {
        properties = props;
    } 

    /**
     * Applet parameters replace any given properties; the bundled resource is loaded when none
     * exist or when they fail the checks.
     */
    private void initProperties() {
        if (isApplet())
            getAppletParams();
        if (properties == null || !verifyProperties() ) { 
            try {
                properties = loadProperties(
                        StorageSCU.class.getResourceAsStream("StorageSCU.properties"));
            } catch (java.io.IOException e) {
                throw new RuntimeException("Failed to load StorageSCU.properties ressource");
            }
        }    
    }

    /**
     * Tab order fixes the indexes that other code uses: 0 is Props, 1 is Commit and 2 is Log.
     */
    private void initTabbedPane() {
        JPropertiesTable propsTable = new JPropertiesTable(
                                            StorageSCUParam.KEYS, 
                                            properties,
                                            StorageSCUParam.CHECKS);
        tabbedPane.add("Props", new JScrollPane(propsTable));
        tabbedPane.add("Commit", new JScrollPane(commitTable));
        tabbedPane.add("Log", new JAutoScrollPane(logTextArea));
    }
    
    public void init() {
        // Debug output is redirected first, so messages logged while the rest of init runs reach
        // the log tab.
        Debug.out = log;
        DicomObject.dumpLineLen = 80;
        initProperties();
        initTabbedPane();
        initControlPanel();
        initActionListeners();
        Container cP = getContentPane();
        cP.add(controlPanel, BorderLayout.NORTH);
        cP.add(tabbedPane, BorderLayout.CENTER);
        cP.add(progressBar, BorderLayout.SOUTH);
        enableButtons();
    }
    
    private void initActionListeners() {
        connectButton.addActionListener(onConnect);
        releaseButton.addActionListener(onRelease);
        echoButton.addActionListener(onEcho);
        sendButton.addActionListener(onSend);
        sendMultiButton.addActionListener(onSendMulti);
        cancelButton.addActionListener(onCancel);
        commitButton.addActionListener(onCommit);
        startButton.addActionListener(onStart);
        stopButton.addActionListener(onStop);
        tabbedPane.addChangeListener(onTabbedPane);
    }
        
    /**
     * Returns the selected file only when the approve button was used; it returns null on cancel
     * or on a security refusal, which is logged.
     */
    private java.io.File chooseFile(String title, String approveText, int selectionMode) {
        try {
            if (fileChooser == null)
                fileChooser = new JFileChooser(".");
            fileChooser.setDialogTitle(title);
            fileChooser.setFileSelectionMode(selectionMode);
            int ret = fileChooser.showDialog(null, approveText);
            java.io.File f = fileChooser.getSelectedFile();
            return ret == JFileChooser.APPROVE_OPTION ? f : null;
        } catch (SecurityException se) {
            log.println(se.getMessage());
            showPolicyFile();
            return null;
        }
    }
    
    private void showPolicyFile() {
        try {
            // Resolves the PolicyFile parameter against the document base and opens it in a new
            // browser window; any failure is only logged.
            java.net.URL url = new java.net.URL(getDocumentBase(), getParameter("PolicyFile"));
            getAppletContext().showDocument(url, "_blank");
        } catch (Exception e) {
            log.println(e.getMessage());
        }        
    }
    
    /**
     * Returns null on any failure, which initProperties treats the same as having no properties.
     */
    private static Properties loadProperties(String filename) {
        try {
            return loadProperties(new FileInputStream(filename));
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;		    			
        }
    }
    
    /**
     * Closes the stream even when loading fails.
     */
    private static Properties loadProperties(InputStream is) throws java.io.IOException {
        Properties props = new Properties();
        try { 
            props.load(is);
        } finally {
            is.close();
        }   
        return props;
    }
    
    /**
     * Reports a failed check as false after logging its message, instead of throwing.
     */
    private boolean verifyProperties() {
        try {
            CheckParam.verify(properties, StorageSCUParam.CHECKS);
            return true;
        } catch (IllegalArgumentException e) {
            log.println(e.getMessage());
            return false;
        }
    }
    
    /**
     * Checks the properties before opening the file, so invalid values throw without overwriting
     * an existing file.
     */
    static void storeProperties(String filename, Properties props) throws java.io.IOException {
        CheckParam.verify(props, StorageSCUParam.CHECKS);
        java.io.FileOutputStream fos = new java.io.FileOutputStream(filename);
        try {
            props.store(fos, "Properties for StorageSCU");
        } finally {
            fos.close();
        }
    }
    
    /**
     * Starts from empty properties and copies only keys that have a parameter, so keys without one
     * are left unset.
     */
    private void getAppletParams() {
        String value;
        properties = new Properties();
        for (int i = 0; i < StorageSCUParam.KEYS.length; ++i) {
            if ((value = getParameter(StorageSCUParam.KEYS[i])) != null)
                properties.put(StorageSCUParam.KEYS[i], value);
        }
    }
    
    /**
     * Runs on the worker thread: the progress bar covers 0 to the file count, and the loop stops
     * on cancel or disconnect. With 4 files and a cancel during the second, the bar ends at 2.
     */
    private abstract class SendActionListener extends MyActionListener {
        public void execute() throws Exception {
            progressBar.setMinimum(0);
            progressBar.setMaximum(filesToSend.length);
            canceled = false;
            for (int i = 0; i < filesToSend.length && !canceled && scu.isConnected(); ++i) {
                sendFile(filesToSend[i]);
                // A final copy of the counter is needed to hand it to the event-thread update.
                final int progressValue = i+1;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        progressBar.setValue(progressValue);
                    }
                });
            }
            // Clearing this field is what re-enables the send buttons when run calls enableButtons
            // afterwards.
            filesToSend = null;
        }
    }
    
    private abstract class MyActionListener 
                implements ActionListener, Runnable {
                    
        /**
         * Runs on the event thread: it configures the scu from fresh parameters, lets preprocess
         * veto the action, starts execute on its own thread, and switches to the Log tab. A bad
         * parameter is logged, and then no thread starts.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                param = new StorageSCUParam(properties);
                Debug.DEBUG = param.getVerbose();
                scu.setARTIM(param.getAssocTimeout(), param.getReleaseTimeout());
                scu.setCheckAET(param.isStorageCmtCheckAET() );
                scu.setMaxPduSize(param.getMaxPduSize());
                scu.setMultiThreadTCP(param.isStorageCmtMultiThreadTCP());
                scu.setMultiThreadAssoc(param.isStorageCmtMultiThreadAssoc());
                if (preprocess())
                    new Thread(this).start();
                tabbedPane.setSelectedIndex(2);
                // Called at once so the buttons reflect what preprocess set, such as filesToSend
                // or commitAttribs.
                enableButtons();
            } catch (Exception ex) {
                log.println(ex.getMessage());
            }
        }

        boolean preprocess() throws Exception {
            return true;
        }
                
        /**
         * Exceptions from execute are logged with their trace, and the buttons are refreshed
         * whether execute succeeded or not.
         */
        public void run() {
            try {
                execute();
            } catch (Exception e) {
                e.printStackTrace(log);
                log.println(e.getMessage());
            }
            enableButtons();
        }
        
        abstract void execute() throws Exception;
    } 
}
