package com.dordarex.dicom.myassert;

/**
 * A set of assertion methods. A failed assertion throws an
 * AssertionFailedError.
 */
public class Assert {
    
    /**
     * Asserts that a condition is true. If it isn't it throws an
     * AssertionFailedError with the given message.
     */
    public static void isTrue(String message, boolean condition) {
        // The message may be null; the error then carries no message.
        if (!condition)
            fail(message);
    }
    
    /**
     * Asserts that a condition is true. If it isn't it throws an
     * AssertionFailedError.
     */
    public static void isTrue(boolean condition) {
        isTrue(null, condition);
    }
    
    /**
     * Asserts that two doubles are equal concerning a delta. If they are not
     * an AssertionFailedError is thrown.
     */
    public static void equals(double expected, double actual, double delta) {
        equals(null, expected, actual, delta);
    }
    
    /**
     * Asserts that two longs are equal. If they are not an
     * AssertionFailedError is thrown.
     */
    public static void equals(long expected, long actual) {
        equals(null, expected, actual);
    }
    
    
    /**
     * Asserts that two objects are equal. If they are not an
     * AssertionFailedError is thrown.
     */
    public static void equals(Object expected, Object actual) {
        equals(null, expected, actual);
    }
    
    
    /**
     * Asserts that two doubles are equal concerning a delta. If they are not
     * an AssertionFailedError is thrown with the given message.
     */
    public static void equals(String message, double expected,
                              double actual, double delta) {
        // A negative delta fails every call, and so does a NaN on either side, because any
        // comparison with NaN is false.
        if (!(Math.abs(expected-actual) <= delta))
            _failNotEquals(message, new Double(expected), new Double(actual));
    }
    
    /**
     * Asserts that two longs are equal. If they are not an
     * AssertionFailedError is thrown with the given message.
     */
    public static void equals(String message, long expected, long actual) {
        // Boxing sends longs through the Object overload, so the failure text prints both values.
        equals(message, new Long(expected), new Long(actual));
    }
    
    /**
     * Asserts that two objects are equal. If they are not an
     * AssertionFailedError is thrown with the given message.
     */
    public static void equals(String message, Object expected, Object actual) {
        // Two nulls count as equal; a null expected with a non-null actual falls through to
        // failure.
        if (expected==null && actual==null)
            return;
        if (expected != null && expected.equals(actual))
            return;
        _failNotEquals(message, expected, actual);
    }
    
    /**
     * Asserts that an object isn't null.
     */
    public static void notNull(Object object) {
        notNull(null, object);
    }

    /**
     * Asserts that an object isn't null.
     */
    public static void notNull(String message, Object object) {
        isTrue(message, object != null);
    }
    
    /**
     * Asserts that an object is null.
     */
    public static void isNull(Object object) {
        isNull(null, object);
    }
    
    /**
     * Asserts that an object is null.
     */
    public static void isNull(String message, Object object) {
        isTrue(message, object == null);
    }
    
    /**
     * Asserts that two objects refer to the same object.
     */
    public static void same(Object expected, Object actual) {
        same(null, expected, actual);
    }
    
    /**
     * Asserts that two objects refer to the same object.
     */
    public static void same(String message, Object expected, Object actual) {
        // Tests identity only, so equal but distinct objects fail here.
        if (expected == actual)
            return;
        _failNotSame(message, expected, actual);
    }
    
    /**
     * Fails with no message.
     */
    public static void fail() {
        fail(null);
    }
    
    /**
     * Fails with the given message.
     */
    public static void fail(String message) {
        // This throws an Error subclass, so catch blocks for Exception let it pass.
        throw new AssertionFailedError(message);
    }
    
    
    /**
     * A null message adds no prefix; with message "sum" the text reads "sum expected:<1> but
     * was:<2>".
     */
    private static void _failNotEquals(String message, Object expected, Object actual) {
        String formatted= "";
        if (message != null)
            formatted= message+" ";
        
        fail(formatted+"expected:<"+expected+"> but was:<"+actual+">");
    }
    
    
    private static void _failNotSame(String message, Object expected, Object actual) {
        String formatted= "";
        if (message != null)
            formatted= message+" ";
        
        fail(formatted+"expected same");
    }
}
