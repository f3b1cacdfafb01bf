/*
 * A static logging facade over android.util.Log that prefixes each message with the caller's file
 * name, line number and method name, taken from a fresh stack trace. Every public method calls the
 * synchronized log directly. It fills three shared static fields from one stack frame, builds the
 * message from them, and passes it to one of the per-level LevelLogger instances. When no tag is
 * given, the caller's file name plus the app instance tag is used. Constant flags decide which
 * levels reach Log, and spam messages never do.
 */
package pl.meldalia.autostop.mobile.utils;

import android.util.Log;

import pl.meldalia.autostop.mobile.App;

public class L {

    /**
     * Index into the stack trace captured inside log: frame 0 is log itself, frame 1 the public
     * wrapper such as d, and frame 2 the code that called it. Every public method must call log
     * directly, or frame 2 would name a method inside this class.
     */
    private static final int METHODS_CALL_DEPTH_LEVEL = 2;
    private static final boolean METHOD_NAME_VISIBLE = true;
    /**
     * Needed in addition to ENABLE_DEBUG by the info and verbose levels.
     */
    private static final boolean FULL_DEBUG = true;
    /**
     * Gates every level except spam, which logs nothing anyway.
     */
    private static final boolean ENABLE_DEBUG = true;
    private static final boolean SPAM_ENABLED = false;

    /**
     * Scratch values written by getMethodNames and read by createFullMessage and by the tag
     * fallback in log. Because log is synchronized, two threads logging at once cannot mix one
     * caller's values into the other's message.
     */
    static String className;
    static String methodName;
    static int lineNumber;

    private L() {
    }

    // Spam messages are discarded
    private static LevelLogger spamLogger = new LevelLogger() {
        public void log(String tag, String message, Throwable tr) {
        }
    };

    private static LevelLogger errorLogger = new LevelLogger() {
        public void log(String tag, String message, Throwable tr) {
            if (ENABLE_DEBUG) {
                Log.e(tag, message, tr);
            }
        }
    };

    private static LevelLogger warningLogger = new LevelLogger() {
        public void log(String tag, String message, Throwable tr) {
            if (ENABLE_DEBUG) {
                Log.w(tag, message, tr);
            }
        }
    };

    private static LevelLogger debugLogger = new LevelLogger() {
        // Each level logger forwards to the Log method of the same severity only while its flags
        // allow it.
        public void log(String tag, String message, Throwable tr) {
            if (ENABLE_DEBUG) {
                Log.d(tag, message, tr);
            }
        }
    };

    private static LevelLogger infoLogger = new LevelLogger() {
        public void log(String tag, String message, Throwable tr) {
            if (ENABLE_DEBUG && FULL_DEBUG) {
                Log.i(tag, message, tr);
            }
        }
    };

    private static LevelLogger verboseLogger = new LevelLogger() {
        public void log(String tag, String message, Throwable tr) {
            if (ENABLE_DEBUG && FULL_DEBUG) {
                Log.v(tag, message, tr);
            }
        }
    };

    private static LevelLogger wtfLogger = new LevelLogger() {
        public void log(String tag, String message, Throwable tr) {
            if (ENABLE_DEBUG) {
                Log.wtf(tag, message, tr);
            }
        }
    };


    // //////////////////
    // EXCEPTION LOGING
    // //////////////////
    public static void e(String contents) {
        log(null, contents, null, errorLogger);
    }

    public static void e(String tag, String contents) {
        log(tag, contents, null, errorLogger);
    }

    public static void e(String contents, Throwable tr) {
        log(null, contents, tr, errorLogger);
    }

    /**
     * Error logger that also logs the current stack trace
     */
    public static void et(String contents) {
        // The new Throwable carries the stack of this point, so Log prints it as a trace. The
        // caller's name in the prefix still comes from the separate trace taken inside log.
        log(null, contents, new Throwable(), errorLogger);
    }

    public static void e(String tag, String contents, Throwable tr) {
        log(tag, contents, tr, errorLogger);
    }

    // //////////////
    // WARNING LOGS
    // //////////////
    public static void w(String contents) {
        log(null, contents, null, warningLogger);
    }

    /**
     * Warning logger that also logs the current stack trace
     */
    public static void wt(String contents) {
        log(null, contents, new Throwable(), warningLogger);
    }

    public static void w(String contents, Throwable tr) {
        log(null, contents, tr, warningLogger);
    }

    public static void w(String tag, String contents) {
        log(tag, contents, null, warningLogger);
    }

    public static void w(String tag, String contents, Throwable tr) {
        log(tag, contents, tr, warningLogger);
    }

    // //////////////
    // DEBUG LOGS
    // //////////////
    public static void d(String contents) {
        log(null, contents, null, debugLogger);
    }

    /**
     * Debug logger that also logs the current stack trace
     */
    public static void dt(String contents) {
        log(null, contents, new Throwable(), debugLogger);
    }

    public static void d(String contents, Throwable tr) {
        log(null, contents, tr, debugLogger);
    }

    public static void d(String tag, String contents) {
        log(tag, contents, null, debugLogger);
    }

    public static void d(String tag, String contents, Throwable tr) {
        log(tag, contents, tr, debugLogger);
    }

    // //////////////
    // INFO LOGS
    // //////////////
    public static void i(String contents) {
        log(null, contents, null, infoLogger);
    }

    public static void i(String tag, String contents) {
        log(tag, contents, null, infoLogger);
    }

    public static void i(String tag, String contents, Throwable tr) {
        log(tag, contents, tr, infoLogger);
    }

    // ///////////////
    // VERBOSE LOGS
    // ///////////////
    public static void v(String contents) {
        log(null, contents, null, verboseLogger);
    }

    public static void v(String tag, String contents) {
        log(tag, contents, null, verboseLogger);
    }

    public static void v(String tag, String contents, Throwable tr) {
        log(tag, contents, tr, verboseLogger);
    }

    // //////////////
    // SPAM LOGS
    // //////////////
    public static void spam(String contents) {
        log(null, contents, null, spamLogger);
    }

    public static void spam(String tag, String contents) {
        log(tag, contents, null, spamLogger);
    }

    public static void spam(String tag, String contents, Throwable tr) {
        log(tag, contents, tr, spamLogger);
    }

    // //////////////
    // WTF LOGS
    // //////////////
    public static void wtf(String contents) {
        log(null, contents, null, wtfLogger);
    }

    public static void wtf(String tag, String contents) {
        log(tag, contents, null, wtfLogger);
    }

    public static void wtf(String tag, String contents, Throwable tr) {
        log(tag, contents, tr, wtfLogger);
    }

    private static synchronized void log(String tag, String contents, Throwable tr,
                            LevelLogger levelLogger) {

        // Taken here so that METHODS_CALL_DEPTH_LEVEL counts from log and reaches the caller two
        // frames up.
        StackTraceElement[] stacks = new Throwable().getStackTrace();

        String fullContents = "";
        if (METHOD_NAME_VISIBLE) {

            getMethodNames(stacks);

            fullContents = createFullMessage(contents);
        }

        // A null tag becomes the caller's file name followed by the app instance tag; a call from
        // MainActivity.java gives a tag starting with MainActivity.
        if (tag == null) {
            tag = className + App.getAppInstanceLogTag();
        }

        levelLogger.log(tag, fullContents, tr);
    }

    private static String createFullMessage(String contents) {
        return "(" + className + ":" + lineNumber + ") " + "[" + methodName + "] " + "" + contents;
    }

    private static void getMethodNames(StackTraceElement[] sElements) {
        // The stack frame's file name with ".java" removed; code in a nested class still reports
        // the file that encloses it.
        className = sElements[METHODS_CALL_DEPTH_LEVEL].getFileName().replace(".java", "");
        methodName = sElements[METHODS_CALL_DEPTH_LEVEL].getMethodName();
        lineNumber = sElements[METHODS_CALL_DEPTH_LEVEL].getLineNumber();
    }

    /**
     * One implementation per level, so log can treat every level the same way.
     */
    private interface LevelLogger {
        void log(String tag, String message, Throwable tr);
    }
}
