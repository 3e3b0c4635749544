package com.example.service

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ServiceInfo
import com.example.domain.model.CallLifecycleState
import com.example.testing.PbxSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The call notifications as a user meets them: the engine asks Android for ActiveCallService,
 * Robolectric creates and starts it, and the notification's actions are fired as the system would,
 * through CallActionReceiver to the engine and on to the PBX stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CallNotificationActionsTest {
    private lateinit var session: PbxSession
    private val notifications get() = session.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() {
        session = PbxSession()
        session.register()
    }

    @After
    fun tearDown() = session.close()

    /** The ActiveCallService start the engine asked for, carried out by Robolectric. */
    private fun startedCallService(): ServiceController<ActiveCallService> {
        val intent = session.waitFor("ActiveCallService start") {
            generateSequence { shadowOf(session.app).nextStartedService }
                .firstOrNull { it.component?.className == ActiveCallService::class.java.name }
        }
        return Robolectric.buildService(ActiveCallService::class.java, intent).create().startCommand(0, 1)
    }

    private fun callNotification(): Notification? = shadowOf(notifications).getNotification(ActiveCallService.NOTIFICATION_ID)

    private fun actionTitles() = callNotification()?.actions.orEmpty().map { it.title.toString() }

    private fun fire(title: String) {
        val action = session.waitFor("notification action '$title'") { callNotification()?.actions?.firstOrNull { it.title.toString() == title } }
        action.actionIntent.send()
    }

    @Test
    fun ongoingCallNotificationMutesHoldsAndHangsUp() {
        // With the app on screen and the microphone allowed, the service also claims the microphone.
        // (A bare activity: MainActivity's start re-registers a free user, which would race the call.)
        shadowOf(session.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val callId = session.placeAnsweredCall()
        val service = startedCallService()
        assertEquals(listOf("Hang Up", "Mute", "Hold"), actionTitles())
        val declared = session.app.packageManager.getServiceInfo(ComponentName(session.app, ActiveCallService::class.java), 0).foregroundServiceType
        val claimed = service.get().foregroundServiceType
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, claimed)
        // Android refuses a foreground type the manifest does not declare.
        assertEquals(claimed, claimed and declared)
        activity.pause().stop().destroy()

        fire("Mute")
        session.waitFor("muted, shown as Unmute") { true.takeIf { session.engine.activeCall.value?.isMuted == true && "Unmute" in actionTitles() } }
        fire("Unmute")
        session.waitFor("unmuted") { true.takeIf { session.engine.activeCall.value?.isMuted == false && "Mute" in actionTitles() } }

        fire("Hold")
        session.pbxSays("hold $callId")
        session.call(CallLifecycleState.ON_HOLD)
        fire("Resume")
        session.pbxSays("resume $callId")
        session.call(CallLifecycleState.ACTIVE)

        fire("Hang Up")
        session.pbxSays("bye $callId")
        session.waitIdle()
        session.waitFor("call service stopped") { true.takeIf { shadowOf(service.get()).isStoppedBySelf } }
    }

    @Test
    fun ringingCallIsDeclinedFromItsNotificationAndAMissedOneOffersCallBack() {
        val declined = session.incomingCall()
        startedCallService()
        val ringing = callNotification()!!
        assertEquals(ActiveCallService.CHANNEL_INCOMING_ID, ringing.channelId)
        assertEquals(listOf("Decline", "Answer"), actionTitles())
        fire("Decline")
        session.pbxSays("declined $declined 603")
        session.waitIdle()

        val missed = session.incomingCall()
        session.pbx.send("cancel $missed")
        session.pbxSays("cancelled $missed")
        val alert = session.waitFor("missed-call notification") {
            shadowOf(notifications).allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "Missed VoIP Call" }
        }
        assertEquals("Front Desk (3000)", alert.extras.getString(Notification.EXTRA_TEXT))
        session.waitIdle()
        // A later missed call from a URI with the same request code leaves this call back alone.
        val callBack = alert.actions.single { it.title.toString() == "Call back" }.actionIntent
        val code = { uri: String -> (uri.hashCode() and 0x7FFFFFFF) % 50 }
        val uri = shadowOf(callBack).savedIntent.getStringExtra("extra_callback_uri")!!
        val other = generateSequence(1) { it + 1 }.map { "sip:$it@pbx.test" }.first { it != uri && code(it) == code(uri) }
        PulseNotificationHelper.postMissedCallNotification(session.app, "Other", "other", other)
        callBack.send()
        assertTrue(session.pbxSays("invite").contains("to=3000"))
        session.call(CallLifecycleState.ACTIVE)
    }
}
