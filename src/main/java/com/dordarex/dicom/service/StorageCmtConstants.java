/*
 * Holds two UID strings and six numeric reason codes for the Storage Commitment Push Model, as
 * implicitly public static final fields for any class that implements or references the interface.
 */
package com.dordarex.dicom.service;

/*
 * Constants for Storage Commitment Push Model SOP Class
 */
public interface StorageCmtConstants {

    String SOP_CLASS_UID = "1.2.840.10008.1.20.1";
    String SOP_INSTANCE_UID = "1.2.840.10008.1.20.1.1";
    
    int PROCESSING_FAILURE =                   0x0110;
    int NO_SUCH_OBJECT_INSTANCE =              0x0112;
    int RESOURCE_LIMITATION =                  0x0213;
    int REFERENCED_SOP_CLASS_NOT_SUPPORTED =   0x0122;
    int CLASS_INSTANCE_CONFLICT =              0x0119;
    int DUPLICATE_TRANSACTION_UID =            0x0131;
    
}
