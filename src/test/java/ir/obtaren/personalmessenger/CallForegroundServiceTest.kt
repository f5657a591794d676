/*
 * Checks what CallForegroundService does when Android starts it: the notification channel it
 * creates, the foreground notification and service types it posts, its wake lock and how it
 * handles failure. Every start intent comes from startCallIntent in MainActivityTest, so the
 * service receives the same extras that the CallBackground plugin writes. The shadows from
 * Robolectric record what the service passed to startForeground and the PowerManager, and the
 * assertions read those records.
 */
package ir.obtaren.personalmessenger

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** Starts the service with the intent that startCall with [data] produced, as Android does. */
private fun startService(data: String) =
    Robolectric.buildService(CallForegroundService::class.java, startCallIntent(data)).create().startCommand(0, 1)

@RunWith(RobolectricTestRunner::class)
class CallForegroundServiceTest {
    @Test
    fun callsRunInTheForegroundWithTheirChannelAndNotification() {
        // The service is created but not started through the controller, so that onStartCommand
        // can be called directly and its return value checked.
        val intent = startCallIntent("""{"mediaType":"video"}""")
        val service = Robolectric.buildService(CallForegroundService::class.java, intent).create().get()

        // START_NOT_STICKY means Android does not restart the service with a null intent after
        // killing it.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1))

        // The service creates this channel when it starts, and the notification at 40 must name
        // the same id.
        val channel = service.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("pm_active_call")
        assertEquals("Ongoing calls", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertEquals("Keeps an active Personal Messenger call running while you use other apps.", channel.description)
        assertFalse(channel.canShowBadge())

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(3301, shadowOf(service).lastForegroundNotificationId)
        assertEquals("pm_active_call", notification.channelId)
        assertEquals("Personal Messenger", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Video call in progress", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_stat_messenger, notification.smallIcon.resId)
        // 0xFF1565C0 is larger than Int.MAX_VALUE, so Kotlin types it as Long, and toInt() wraps
        // it to the signed ARGB int that Notification.color holds.
        assertEquals(0xFF1565C0.toInt(), notification.color)
        assertEquals(Notification.CATEGORY_CALL, notification.category)
        @Suppress("DEPRECATION")
        assertEquals(Notification.PRIORITY_LOW, notification.priority)
        // Kotlin's infix and binds tighter than !=, so this masks the flag first and then compares
        // the result with zero.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // A video call needs both types, while a voice call (53) claims only the microphone.
        assertEquals(FOREGROUND_SERVICE_TYPE_MICROPHONE or FOREGROUND_SERVICE_TYPE_CAMERA, service.foregroundServiceType)

        // Data without mediaType is sent as audio, which produces the voice wording.
        val voice = startService("{}").get()
        assertEquals("Voice call in progress", shadowOf(voice).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(FOREGROUND_SERVICE_TYPE_MICROPHONE, voice.foregroundServiceType)
    }

    @Test
    fun wakeLockIsHeldOnceAcrossStartsAndReleasedOnDestroy() {
        val controller = startService("{}")
        val lock = ShadowPowerManager.getLatestWakeLock()

        assertTrue(lock.isHeld)
        assertEquals("ir.obtaren.personalmessenger:active-call", shadowOf(lock).tag)
        // Without reference counting, one release frees the lock however many times it was
        // acquired.
        assertFalse(shadowOf(lock).isReferenceCounted)

        // A second start with startId 2 must reuse the held lock: the same object, and a count
        // that stays at 1.
        controller.startCommand(0, 2)
        assertSame(lock, ShadowPowerManager.getLatestWakeLock())
        assertEquals(1, shadowOf(lock).timesHeld)

        controller.destroy()
        assertFalse(lock.isHeld)
    }

    @Test
    fun tappingTheNotificationOpensMainActivity() {
        val service = startService("{}").get()

        // The shadow of the PendingIntent exposes its mutability flag, request code and the intent
        // it wraps.
        val contentIntent = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent)
        assertTrue(contentIntent.isImmutable)
        // The request code equals the notification id 3301.
        assertEquals(3301, contentIntent.requestCode)
        assertEquals(ComponentName(service, MainActivity::class.java), contentIntent.savedIntent.component)
        // With SINGLE_TOP and CLEAR_TOP, a running MainActivity is brought forward instead of a
        // second one being stacked.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, contentIntent.savedIntent.flags)
    }

    @Test
    fun aServiceThatCannotEnterTheForegroundStopsItself() {
        // Only create runs here, so the failure can be armed before onStartCommand reaches
        // startForeground.
        val controller = Robolectric.buildService(CallForegroundService::class.java, startCallIntent("{}")).create()
        shadowOf(controller.get()).setThrowInStartForeground(SecurityException("not allowed"))

        controller.startCommand(0, 1)

        // isStoppedBySelf shows the service called stopSelf after the SecurityException.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
