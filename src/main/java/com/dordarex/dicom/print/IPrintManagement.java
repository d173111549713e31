package com.dordarex.dicom.print;

import com.garberex.dicom.DicomObject;
import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.IDimseListener;

// *****************************************************************************
// IPrintManagement interface
// *****************************************************************************
public interface IPrintManagement {

    // *****************************************************************************
    // Getters
    // *****************************************************************************
    /**
     *  Gets the Film Session SOP Instance UID.
     *
     * @return    The SOP Instance UID.
     */
    String getFilmSessionUID();


    /**
     *  Gets the Film Box SOP Instance UID.
     *
     * @return    The SOP Instance UID.
     */
    String getFilmBoxUID();


    /**
     *  Gets the number of Image Boxes.
     *
     * @return    The Image Box count.
     */
    int countImageBoxes();


    /**
     *  Gets the number of Annotation Boxes.
     *
     * @return    The Annotation Box count.
     */
    int countAnnotationBoxes();


    /**
     *  Gets the enabled status of the box.
     *
     * @param  pos  The position
     * @return      true if the box at the position is enabled
     */
    boolean isEnabled(int pos);


    /**
     *  Checks whether a Film Session Created.
     *
     * @return    true if a Film Session Created.
     */
    boolean isFilmSession();


    /**
     *  Checks whether a grayscale Film Session Created.
     *
     * @return    true if a grayscale Film Session Created.
     */
    boolean isGrayscaleFilmSession();


    /**
     *  Checks whether a color Film Session Created.
     *
     * @return    true if a color Film Session Created.
     */
    boolean isColorFilmSession();


    /**
     *  Checks whether a Film Box Created.
     *
     * @return    true if a Film Box Created.
     */
    boolean isFilmBox();


    // *****************************************************************************
    // Printer Status Operations
    // *****************************************************************************
    /**
     *  Sends N-GET request to the Printer SOP Class.
     *
     * @return                    the N-GET response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage getGrayscalePrinterStatus() throws Exception;


    /**
     *  Sends N-GET request to the Printer SOP Class.
     *
     * @return                    the N-GET response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage getColorPrinterStatus() throws Exception;


    /**
     *  Sends N-GET request to Printer Configuration Retrieval SOP Class.
     *
     * @return                    the N-GET response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage getPrinterConfiguration() throws Exception;


    /**
     *  Add listener for N-EVENT-REPORT request on the Printer SOP Class.
     *
     * @param  listener  The listener to be added.
     */
    void addPrinterStatusListener(IDimseListener listener);


    /**
     *  Remove listener for N-EVENT-REPORT request on Printer SOP Class.
     *
     * @param  listener  The listener to be removed.
     */
    void removePrinterStatusListener(IDimseListener listener);


    /**
     *  Add listener for N-EVENT-REPORT request on the Print Job SOP Class.
     *
     * @param  listener  The listener to be added.
     */
    void addPrinterJobListener(IDimseListener listener);


    /**
     *  Remove listener for N-EVENT-REPORT request on Print Job SOP Class.
     *
     * @param  listener  The listener to be removed.
     */
    void removePrinterJobListener(IDimseListener listener);


    /**
     *  Sends N-GET request to the Print Job SOP Class.
     *
     * @param  SOPInstanceUID     the SOP Instance UID of the print job.
     * @return                    the N-GET response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage getPrintJobStatus(String SOPInstanceUID) throws Exception;


    // *****************************************************************************
    // Film Session Operations
    // *****************************************************************************
    /**
     *  Sends N-CREATE request to the Grayscale Basic Film Session SOP Class.
     *
     * @param  attrs              the Basic Film Session attributes.
     * @return                    the N-CREATE response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage createGrayscaleFilmSession(DicomObject attrs) throws Exception;


    /**
     *  Sends N-CREATE request to the Color Basic Film Session SOP Class.
     *
     * @param  attrs                the Basic Film Session attributes.
     * @return                      the N-CREATE response.
     * @exception  Exception        when a error occurred.
     */
    DicomMessage createColorFilmSession(DicomObject attrs) throws Exception;


    /**
     *  Sends N-SET request to the Basic Film Session SOP Class.
     *
     * @param  attrs              the Basic Film Session attributes.
     * @return                    the N-SET response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage setFilmSession(DicomObject attrs) throws Exception;


    /**
     *  Sends N-ACTION request to the Basic Film Session SOP Class.
     *
     * @return                    the N-ACTION response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage printFilmSession() throws Exception;


    /**
     *  Sends N-DELETE request to the Basic Film Session SOP Class.
     *
     * @return                    the N-DELETE response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage deleteFilmSession() throws Exception;


    // *****************************************************************************
    // Film Box Operations
    // *****************************************************************************
    /**
     *  Sends N-CREATE request to the Basic Film Box SOP Class.
     *
     * @param  attrs              the Basic Film Box attributes.
     * @return                    the N-CREATE response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage createFilmBox(DicomObject attrs) throws Exception;


    /**
     *  Sends N-SET request to the Basic Film Box SOP Class.
     *
     * @param  attrs              the Basic Film Box attributes.
     * @return                    the N-SET response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage setFilmBox(DicomObject attrs) throws Exception;


    /**
     *  Sends N-ACTION request to the Basic Film Box SOP Class.
     *
     * @return                    the N-ACTION response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage printFilmBox() throws Exception;


    /**
     *  Sends N-DELETE request to the Basic Film Box SOP Class.
     *
     * @return                    the N-DELETE response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage deleteFilmBox() throws Exception;


    // *****************************************************************************
    // Image Box Operations
    // *****************************************************************************
    /**
     *  Sends N-SET request to the Grayscale Image Box SOP Class.
     *
     * @param  position           The position of the Image Box.
     * @param  attrs              the Image Box attributes.
     * @param  data               the Image data.
     * @return                    the N-SET response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage setGrayscaleImageBox(int position, DicomObject attrs,
            DicomObject data) throws Exception;


    /**
     *  Sends N-SET request to the Color Image Box SOP Class.
     *
     * @param  position             The position of the Image Box.
     * @param  attrs                the Image Box attributes.
     * @param  data                 the Image data.
     * @return                      the N-SET response.
     * @exception  Exception        when a error occurred.
     */
    DicomMessage setColorImageBox(int position, DicomObject attrs, DicomObject data)
    throws Exception;


    /**
     *  Sends N-SET request to the Basic Annotation Box SOP Class.
     *
     * @param  position           The position of the Annotation Box.
     * @param  text               The text.
     * @return                    the N-SET response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage setAnnotationBox(int position, String text) throws Exception;


    // *****************************************************************************
    // (Color) Presentation LUT Operations
    // *****************************************************************************
    /**
     *  Sends N-CREATE request to the Presentation LUT SOP Class.
     *
     * @param  iuid               the Presentation LUT SOP Instance UID.
     * @param  attrs              the Presentation LUT attribute set.
     * @return                    the N-CREATE response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage createPresentationLUT(String iuid, DicomObject attrs) throws Exception;


    /**
     *  Sends N-CREATE request to the Presentation LUT SOP Class.
     *
     * @param  iuid               The SOP Instance UID.
     * @param  cnt                The LUT Descriptor count.
     * @param  bits               The LUT Descriptor size.
     * @param  data               The LUT data.
     * @param  expl               The LUT explanation.
     * @return                    The N-CREATE response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage createPresentationLUT(String iuid, int cnt, int bits, int[] data,
            String expl) throws Exception;


    /**
     *  Sends N-CREATE request to the Presentation LUT SOP Class.
     *
     * @param  iuid               The Presentation LUT SOP Instance UID.
     * @param  shape              The Presentation LUT Shape.
     * @return                    the N-CREATE response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage createShapePresentationLUT(String iuid, String shape) throws Exception;


    /**
     *  Sends N-DELETE request to the Presentation LUT SOP Class.
     *
     * @param  iuid               the Presentation LUT SOP Instance UID.
     * @return                    the N-DELETE response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage deletePresentationLUT(String iuid) throws Exception;


    // *****************************************************************************
    // Overlay Box Operations
    // *****************************************************************************
    /**
     *  Sends N-CREATE request to the Basic Overlay Box SOP Class.
     *
     * @param  iuid                 the Overlay Box SOP Instance UID.
     * @param  boxAttrs             the Overlay Box attribute set.
     * @param  ovlAttrs             the Overlay attribute set.
     * @return                      the N-CREATE response.
     * @exception  Exception        when a error occurred.
     */
    DicomMessage createOverlayBox(String iuid, DicomObject boxAttrs, DicomObject ovlAttrs)
    throws Exception;


    /**
     *  Sends N-SET request to the Overlay Box SOP Class.
     *
     * @param  iuid                 the Overlay Box SOP Instance UID.
     * @param  boxAttrs             the Overlay Box attribute set.
     * @param  ovlAttrs             the Overlay attribute set.
     * @return                      the N-SET response.
     * @exception  Exception        when a error occurred.
     */
    DicomMessage setOverlayBox(String iuid, DicomObject boxAttrs, DicomObject ovlAttrs)
    throws Exception;


    /**
     *  Sends N-DELETE request to the Overlay Box SOP Class.
     *
     * @param  iuid               the Overlay Box SOP Instance UID.
     * @return                    the N-DELETE response.
     * @exception  Exception      when a error occurred.
     */
    DicomMessage deleteOverlayBox(String iuid) throws Exception;

}
