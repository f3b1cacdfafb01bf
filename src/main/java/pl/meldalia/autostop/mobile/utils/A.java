package pl.meldalia.autostop.mobile.utils;

import junit.framework.Assert;

/**
 * Assertion helper.
 */
public class A {
    /**
     * Every method checks this flag first; while it is true, a failed check throws
     * AssertionFailedError instead of returning.
     */
    private static final boolean ENABLE_ASSERTS = true;

    /**
     * The private constructor keeps the class static-only, so it is never instantiated.
     */
    private A() {
    }

    /**
     * Asserts that the object is null. If it is not, an {@link junit.framework.AssertionFailedError} is thrown with the
     * given
     * message. If the error message is <code>null</code>, this rely on
     * {@link junit.framework.Assert#assertNull(java.lang.Object)}.
     *
     * @param object the object to check
     * @param message the message to report
     */
    public static void isNull(Object object, String message) {
        if (ENABLE_ASSERTS) {
            // JUnit takes the message first and the checked value second; swapping them would
            // compare the wrong argument.
            Assert.assertNull(message, object);
        }
    }

    /**
     * Asserts that the object is not <code>null</code>. If it is, an {@link junit.framework.AssertionFailedError} is
     * thrown
     * with the given message. If the error message is <code>null</code>, this rely on
     * {@link junit.framework.Assert#assertNotNull(java.lang.Object)}.
     *
     * @param object the object to check
     * @param message the message to report
     */
    public static void notNull(Object object, String message) {
        if (ENABLE_ASSERTS) {
            Assert.assertNotNull(message, object);
        }
    }

    /**
     * Asserts that the boolean condition is true. If it is not, an {@link junit.framework.AssertionFailedError} is
     * thrown with
     * the given message. If the error message is <code>null</code>, this rely on
     * {@link junit.framework.Assert#assertTrue(boolean)}.
     *
     * @param condition the condition to check
     * @param message the message to report
     */
    public static void isTrue(boolean condition, String message) {
        if (ENABLE_ASSERTS) {
            // A false condition throws here, so code after a call runs only when the condition
            // held.
            Assert.assertTrue(message, condition);
        }
    }

    /**
     * Asserts that the boolean condition is false. If it is not, an {@link junit.framework.AssertionFailedError} is
     * thrown
     * with the given message. If the error message is <code>null</code>, this rely on
     * {@link junit.framework.Assert#assertFalse(boolean)}.
     *
     * @param condition the condition to check
     * @param message the message to report
     */
    public static void isFalse(boolean condition, String message) {
        if (ENABLE_ASSERTS) {
            Assert.assertFalse(message, condition);
        }
    }
}
