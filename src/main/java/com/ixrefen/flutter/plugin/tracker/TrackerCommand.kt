/*
 * Defines two integer command codes, OFF as 0 and ON as 1.
 */
package com.ixrefen.flutter.plugin.tracker

class TrackerCommand{
    companion object {
        const val OFF = 0
        const val ON = 1
    }
}
