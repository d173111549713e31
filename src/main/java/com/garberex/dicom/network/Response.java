package com.garberex.dicom.network;

/**
 * The answer to an A-ASSOCIATE-RQ: an Acknowledge (A-ASSOCIATE-AC) or a
 * Reject (A-ASSOCIATE-RJ).
 */
public abstract class Response {
}
