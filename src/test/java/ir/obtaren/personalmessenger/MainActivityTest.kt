/*
 * Launches MainActivity under Robolectric, sends CallBackground calls as the web layer would, and
 * checks which service intents reach Android. The top-level helpers here are also used by
 * CallForegroundServiceTest. startCallIntent launches a fresh activity, requires startCall to
 * resolve and returns the intent that Android was asked to start.
 */
package ir.obtaren.personalmessenger

import android.content.ComponentName
import android.content.Intent
import com.getcapacitor.PluginCall
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * setup() drives the activity through create, start and resume, and the plugins are built in
 * onCreate.
 */
fun launchMainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** A call from the web layer to CallBackground.[method]. */
fun callFromWeb(activity: MainActivity, method: String, data: String = "{}") =
    PluginCall(JSONObject(data)).also { activity.callPluginMethod("CallBackground", method, it) }

/** The service intent that startCall with [data] hands to Android. */
fun startCallIntent(data: String): Intent {
    val activity = launchMainActivity()
    assertTrue(callFromWeb(activity, "startCall", data).isResolved)
    // nextStartedService removes and returns the oldest recorded start, so each test sees its own
    // intent.
    return shadowOf(activity.application).nextStartedService
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val service = ComponentName("ir.obtaren.personalmessenger", CallForegroundService::class.java.name)

    @Test
    fun launchCreatesTheCallBackgroundPluginWithTheActivityAsContext() {
        val activity = launchMainActivity()

        val plugin = activity.getPlugin("CallBackground")

        assertTrue(plugin is CallBackgroundPlugin)
        assertSame(activity, plugin.context)
    }

    @Test
    fun startCallStartsTheServiceForVideo() {
        val intent = startCallIntent("""{"mediaType":"video"}""")

        assertEquals(service, intent.component)
        assertEquals("video", intent.getStringExtra(CallForegroundService.EXTRA_MEDIA_TYPE))
    }

    @Test
    fun startCallSendsAudioForAMissingOrOtherMediaType() {
        for (data in listOf("{}", """{"mediaType":"screen"}""")) {
            // The data string serves as the failure message, naming the input that failed;
            // "screen" shows that an unknown value also falls back to audio.
            assertEquals(data, "audio", startCallIntent(data).getStringExtra(CallForegroundService.EXTRA_MEDIA_TYPE))
        }
    }

    @Test
    fun stopCallStopsTheService() {
        val activity = launchMainActivity()
        callFromWeb(activity, "startCall")

        val call = callFromWeb(activity, "stopCall")

        assertTrue(call.isResolved)
        // nextStoppedService returns the stop request the plugin sent for the same service
        // component.
        assertEquals(service, shadowOf(activity.application).nextStoppedService.component)
    }
}
