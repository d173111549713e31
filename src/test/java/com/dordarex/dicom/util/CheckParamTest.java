/*
 * Checks that CheckParam.verify accepts properties whose checked keys meet their rules and
 * otherwise throws IllegalArgumentException with an exact message. checks() builds the rule table
 * keyed by property name, props() builds the input with one key that has no rule, and rejected()
 * asserts the message of the failure.
 */
package com.dordarex.dicom.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import java.util.Properties;

import org.junit.Test;

/**
 * Range, boolean and enum rules as RisServer sets them up.
 */
public class CheckParamTest {

    private static Hashtable checks() {
        Hashtable checks = new Hashtable();
        checks.put("Port", CheckParam.range(100, 65535));
        checks.put("Verification", CheckParam.bool());
        checks.put("Verbose", CheckParam.enum_(new String[] { "0", "1", "2" }));
        return checks;
    }

    private static Properties props(String port, String verification, String verbose) {
        Properties p = new Properties();
        p.setProperty("Port", port);
        p.setProperty("Verification", verification);
        // A null verbose leaves the key out, so verify sees null for it, as the last case expects.
        if (verbose != null)
            p.setProperty("Verbose", verbose);
        // CalledTitle has no entry in checks(), and the accepted cases show that keys without a
        // rule pass.
        p.setProperty("CalledTitle", "anything");
        return p;
    }

    private static void rejected(Properties p, String message) {
        try {
            CheckParam.verify(p, checks());
            // Reached only if verify returned normally; fail throws an AssertionError, which the
            // catch below does not take.
            fail("accepted: " + p);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void verify() {
        CheckParam.verify(props("104", "true", "2"), checks());
        // FALSE passes the boolean rule, so its match ignores case; 65535 shows the upper bound is
        // inclusive.
        CheckParam.verify(props("65535", "FALSE", "0"), checks());
        rejected(props("99", "true", "1"), "Port=99 is not in range [100,65535]");
        // A port that is not a number gives the same message as one out of range.
        rejected(props("1o4", "true", "1"), "Port=1o4 is not in range [100,65535]");
        rejected(props("104", "yes", "1"), "Verification=yes is not one of {true,false}");
        rejected(props("104", "true", "3"), "Verbose=3 is not one of {0,1,2}");
        rejected(props("104", "true", null), "Verbose=null is not one of {0,1,2}");
    }
}
