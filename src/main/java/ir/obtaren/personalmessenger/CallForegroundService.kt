/*
 * Each start command takes a partial wake lock if none is held, builds an ongoing notification,
 * and promotes the service to the foreground. The mediaType extra picks both the notification text
 * and the foreground service types. onCreate must create the channel before the notification is
 * posted on it, and onDestroy releases the lock.
 */
package ir.obtaren.personalmessenger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service used during an active call.
 *
 * While running it holds a partial wake lock and shows an ongoing notification
 * that opens the app when tapped.
 */
class CallForegroundService : Service() {
    companion object {
        const val EXTRA_MEDIA_TYPE = "mediaType"
        private const val CHANNEL_ID = "pm_active_call"
        /**
         * Also used as the PendingIntent request code, so repeated starts replace the same
         * notification and pending intent.
         */
        private const val NOTIFICATION_ID = 3301
    }

    /**
     * Null before the first start and after onDestroy.
     */
    private var callWakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26; on older versions the builder ignores the
        // channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Ongoing calls",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Keeps an active Personal Messenger call running while you use other apps."
                setShowBadge(false)
            }
            // Creating a channel whose ID already exists does not add a second one, so repeated
            // onCreate calls are harmless.
            manager.createNotificationChannel(channel)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // A repeated start command keeps a lock that is still held instead of creating
            // another.
            if (callWakeLock == null || !callWakeLock!!.isHeld) {
                val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                callWakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "$packageName:active-call"
                ).apply {
                    // Without reference counting, a single release frees the lock however many
                    // times it was acquired.
                    setReferenceCounted(false)
                    // 4 * 60 * 60 * 1000 = 14,400,000 ms, so the lock releases itself after four
                    // hours even if the service keeps running.
                    acquire(4 * 60 * 60 * 1000L)
                }
            }
        } catch (_: Exception) {
            // The wake lock is best effort; the notification is still shown.
        }

        // A null intent, for example after a restart, or a missing extra counts as a voice call.
        val isVideo = intent?.getStringExtra(EXTRA_MEDIA_TYPE) == "video"
        val openApp = Intent(this, MainActivity::class.java).apply {
            // Brings an existing MainActivity forward instead of stacking a new copy.
            this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // UPDATE_CURRENT replaces an existing pending intent with the same request code.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, openApp, pendingFlags)
        val contentText = if (isVideo) "Video call in progress" else "Voice call in progress"
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_messenger)
            .setColor(ContextCompat.getColor(this, R.color.ic_launcher_background))
            .setContentTitle("Personal Messenger")
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The microphone type is always declared; video adds the camera type, giving
                // MICROPHONE or CAMERA.
                var serviceTypes = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                if (isVideo) {
                    serviceTypes = serviceTypes or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                }
                startForeground(NOTIFICATION_ID, notification, serviceTypes)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (_: Exception) {
            // If promotion fails, the service stops itself, so onDestroy still releases the wake
            // lock.
            stopSelf()
        }

        // Do not recreate this service after a system kill.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        try {
            if (callWakeLock != null && callWakeLock!!.isHeld) {
                callWakeLock?.release()
            }
        } catch (_: Exception) {
            // Release failures are ignored so the service can still stop.
        }
        // Cleared so that a later start creates a fresh lock.
        callWakeLock = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
