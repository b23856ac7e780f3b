/*
 * Walks live event 300 through its states on the stub server. It first reads as live. It is then
 * switched to pending, so the details page offers a reminder that opens a calendar insert. Finally
 * it is started again and the viewer entitled, so a signed-in page plays it without a gate. The
 * stub's control calls change server state between launches, so each launch reads the state set
 * just before it. tearDown closes the homes before stopping the server, so no page still listens
 * to the shared player in the next test.
 */
package tv.vhx.controllers

import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubOttServer
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.live.getLiveInfo
import tv.vhx.home.closeHomes
import tv.vhx.home.launchHome
import tv.vhx.home.signInViewer
import tv.vhx.home.settle
import tv.vhx.home.tap
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.ui.live.toLiveBadgeViewState
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.video.player.PlayerView

@RunWith(RobolectricTestRunner::class)
class SetReminderControllerTest {
    private val server = StubOttServer()

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
    }

    // the application's player outlives the test: closing the homes releases it, and their pages stop listening to it
    @After
    fun tearDown() {
        closeHomes()
        server.stop()
    }

    /**
     * Fetches with the REMOTE strategy and blocks until the observable's first value arrives.
     */
    private fun liveEvent() = VimeoOTTApiClient.site(1).liveEvent(300).get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE).blockingFirst()

    @Test
    fun liveEventShowsItsLiveOrScheduledStateItsReminderIsACalendarEventAndASubscriberWatchesIt() {
        assertTrue(liveEvent().getLiveInfo()!!.toLiveBadgeViewState(true) is LiveBadgeView.State.Live)

        // Marks the event's video 1031 as pending, so the page launched next shows it as upcoming.
        server.control("stub/live?video=1031&status=pending")
        val activity = launchHome(Intent(Intent.ACTION_VIEW, Uri.parse("https://demo.streaming.example/live_event/300")))
        settle(4000)
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<VideoDetailsFragment>().single()
        val scheduled = fragment.model.videoContext.value!!
        assertTrue(scheduled.item.getLiveInfo()!!.toLiveBadgeViewState(true) is LiveBadgeView.State.Upcoming)

        // Remind Me starts an activity aimed at the calendar's events URI, with the event's title
        // and its start time in epoch milliseconds.
        tap(fragment.requireView(), "Remind Me")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.data)
        assertEquals("Launch Night Live", intent.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals(Instant.parse("2024-07-01T18:00:00Z").toEpochMilli(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))

        // live again, for a subscriber to Demo Plus (which includes the event): it plays, with no gate
        server.control("stub/live?video=1031&status=started")
        // User 5001 is entitled to product 10 before signing in, so the permissions fetched at
        // sign-in include it.
        server.control("stub/entitle?user=5001&product=10")
        signInViewer()
        val subscriber = launchHome(Intent(Intent.ACTION_VIEW, Uri.parse("https://demo.streaming.example/live_event/300")))
        settle(4000)
        val live = subscriber.supportFragmentManager.fragments.filterIsInstance<VideoDetailsFragment>().single().model
        assertEquals(1031L, live.videoContext.value?.item?.id)
        // Playback already playing, and no GateFragment in the activity, together show that the
        // entitled viewer was let straight through.
        assertEquals(PlayerView.PlaybackState.PLAYING, live.playerViewState.value.playbackState)
        assertFalse(subscriber.supportFragmentManager.fragments.any { it is GateFragment })
    }
}
