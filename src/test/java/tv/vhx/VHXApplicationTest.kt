/*
 * Checks under Robolectric that the manifest's application is the app class and fills its
 * companion's context, string lookup and version name. It also checks that any base URL other than
 * the production one marks the app as using the QA server, with the new URL persisted so that a
 * fresh preferences object reads it back.
 */
package tv.vhx

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VHXApplicationTest {

    @Test
    fun manifestApplicationSetsUpTheCompanion() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is VHXApplication)
        assertSame(app, VHXApplication.context)
        assertEquals("VHX", VHXApplication.getString(R.string.app_name))
        assertEquals("1.0", VHXApplication.versionName)
    }

    @Test
    fun baseUrlOtherThanProductionMeansQaServer() {
        // The test relies on starting from the default production URL, before it writes its own.
        assertEquals(VHXPreferences.PRODUCTION_URL, VHXApplication.preferences.baseUrl)
        assertFalse(VHXApplication.isUsingQaServer)

        VHXApplication.preferences.baseUrl = "http://127.0.0.1:8080/"

        assertTrue(VHXApplication.isUsingQaServer)
        assertEquals("http://127.0.0.1:8080/", VHXPreferences(VHXApplication.context).baseUrl)
    }
}
