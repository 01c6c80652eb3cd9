/*
 * Debug logger for the plugin: d writes under one tag only while isLogEnable, which
 * initCrashReport sets.
 */
package com.ixrefen.flutter.bugly

import android.util.Log

class BuglyPluginLog {
    companion object {
        var isLogEnable: Boolean = false
        private const val TAG: String = "BuglyPluginLog"

        @JvmStatic
        fun d(message: String) {
            if (isLogEnable) {
                Log.d(TAG, message)
            }
        }
    }
}
