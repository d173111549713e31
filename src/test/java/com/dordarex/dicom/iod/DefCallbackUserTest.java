/*
 * Checks that DefCallbackUser answers isTrue by key. A key put with a boolean returns that
 * boolean, a key put with an ICallbackUser asks the callback with the dataset, and an unknown key
 * returns false. The one-argument form returns the fixed answers but false for a callback key. The
 * last assertion combines IfNot and IfEqual with the user on a dataset whose field 148 is now P2.
 */
package com.dordarex.dicom.iod;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import org.junit.Test;

/**
 * Conditions decided by key: fixed answers, a callback on the dataset, and unknown keys.
 */
public class DefCallbackUserTest {

    @Test
    public void keyedConditions() throws Exception {
        DefCallbackUser user = new DefCallbackUser();
        user.put("contrast", true);
        user.put("multiframe", false);
        user.put("patientP1", new ICallbackUser() {
            public boolean isTrue(String key, DicomObject dataset) throws DicomException {
                return "P1".equals(dataset.get(148));
            }
        });
        DicomObject ds = new DicomObject();
        ds.set(148, "P1");

        assertTrue(user.isTrue("contrast", ds));
        assertFalse(user.isTrue("multiframe", ds));
        assertTrue(user.isTrue("patientP1", ds));
        assertFalse(user.isTrue("unknown", ds));
        assertTrue(user.isTrue("contrast"));
        assertFalse(user.isTrue("patientP1"));
        ds.set(148, "P2");
        assertFalse(user.isTrue("patientP1", ds));
        assertTrue(new IfNot(new IfEqual(148, "P1")).isTrue(ds, user));
    }
}
