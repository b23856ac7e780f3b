package tv.vhx.controllers

import android.app.Activity
import android.provider.CalendarContract
import org.robolectric.Robolectric
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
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
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.ui.live.toLiveBadgeViewState

@RunWith(RobolectricTestRunner::class)
class SetReminderControllerTest {
    private val server = StubOttServer()

    @Before
    fun setUp() {
        VHXApplication.preferences.baseUrl = server.start().url
    }

    @After
    fun tearDown() = server.stop()

    private fun liveEvent() = VimeoOTTApiClient.site(1).liveEvent(300).get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE).blockingFirst()

    @Test
    fun liveEventShowsItsLiveOrScheduledStateAndItsReminderIsACalendarEvent() {
        assertTrue(liveEvent().getLiveInfo()!!.toLiveBadgeViewState(true) is LiveBadgeView.State.Live)

        server.control("stub/live?video=1031&status=pending")
        val scheduled = liveEvent()
        assertTrue(scheduled.getLiveInfo()!!.toLiveBadgeViewState(true) is LiveBadgeView.State.Upcoming)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SetReminderController(activity).forItem(ItemContext(scheduled))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.data)
        assertEquals("Launch Night Live", intent.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals(Instant.parse("2024-07-01T18:00:00Z").toEpochMilli(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
    }
}
