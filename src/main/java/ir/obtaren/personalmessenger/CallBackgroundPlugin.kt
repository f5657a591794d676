/*
 * Exposes two bridge methods that start and stop CallForegroundService through intents. startCall
 * reduces the requested media type to "audio" or "video" before passing it on, and each method
 * resolves on success or rejects with the caught exception.
 */
package ir.obtaren.personalmessenger

import android.content.Intent
import androidx.core.content.ContextCompat
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Starts and stops the foreground service that keeps an active call running
 * while the app is in the background.
 */
@CapacitorPlugin(name = "CallBackground")
class CallBackgroundPlugin : Plugin() {
    @PluginMethod
    fun startCall(call: PluginCall) {
        // A missing mediaType falls back to "audio".
        val mediaType = call.getString("mediaType") ?: "audio"
        val intent = Intent(context, CallForegroundService::class.java).apply {
            // Any value other than exactly "video", including a different case, is sent as
            // "audio".
            putExtra(CallForegroundService.EXTRA_MEDIA_TYPE, if (mediaType == "video") "video" else "audio")
        }

        try {
            // The service must then call startForeground promptly, which onStartCommand does.
            ContextCompat.startForegroundService(context, intent)
            call.resolve()
        } catch (error: Exception) {
            call.reject("Could not start the ongoing-call background service", error)
        }
    }

    @PluginMethod
    fun stopCall(call: PluginCall) {
        try {
            // Stopping a service that is not running does not throw, so the call still resolves.
            context.stopService(Intent(context, CallForegroundService::class.java))
            call.resolve()
        } catch (error: Exception) {
            call.reject("Could not stop the ongoing-call background service", error)
        }
    }
}
