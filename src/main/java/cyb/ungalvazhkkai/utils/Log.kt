/*
 * Wraps android.util.Log at five levels, prefixing each message with "CyB:" and forwarding only
 * when isDebugBuild is true; since isDebugBuild is the constant false, none of these calls write
 * anything.
 */
package cyb.ungalvazhkkai.utils

object Log {
    val isDebugBuild = false

    fun d(TAG: String, msg: String) {
        if (isDebugBuild) {
            android.util.Log.d(TAG, "CyB:$msg")
        }
    }

    fun e(TAG: String, msg: String) {
        if (isDebugBuild) {
            android.util.Log.e(TAG, "CyB:$msg")
        }
    }

    fun i(TAG: String, msg: String) {
        if (isDebugBuild) {
            android.util.Log.i(TAG, "CyB:$msg")
        }
    }

    fun w(TAG: String, msg: String) {
        if (isDebugBuild) {
            android.util.Log.w(TAG, "CyB:$msg")
        }
    }

    fun v(TAG: String, msg: String) {
        if (isDebugBuild) {
            android.util.Log.v(TAG, "CyB:$msg")
        }
    }
}
