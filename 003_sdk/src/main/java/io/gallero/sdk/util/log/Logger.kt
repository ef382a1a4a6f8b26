/*
 * Sends SDK log lines to android.util.Log. Every method is open, so a subclass can redirect them.
 */
package io.gallero.sdk.util.log

import android.util.Log

/**
 * Writes the SDK's log lines to android.util.Log.
 */
open class Logger {
    open fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    open fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    open fun logException(e: Throwable?) {
        // A null throwable logs nothing. Without a message, the class name is logged instead,
        // under TAG.
        if (e != null) Log.e(TAG, e.message ?: e.javaClass.name, e)
    }

    /**
     * Logs the name of the calling method.
     */
    open fun logMethod() {
        // Index 0 of the trace is this method, so index 1 is its caller. The caller's simple class
        // name becomes the tag, logged at verbose level.
        val caller = Throwable().stackTrace.getOrNull(1) ?: return
        Log.v(caller.className.substringAfterLast('.'), caller.methodName)
    }

    companion object {
        const val TAG = "GalleroSDK"
    }
}
