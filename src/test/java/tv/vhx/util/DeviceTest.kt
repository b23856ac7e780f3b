/*
 * Checks Device classification under Robolectric qualifiers: the default config is a phone,
 * "television" gives a TV whose type key is "tv", and sw600dp gives a tablet.
 */
package tv.vhx.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DeviceTest {

    @Test
    fun phoneByDefault() {
        assertEquals(Device.Type.PHONE, Device.type)
        assertTrue(Device.isMobile())
    }

    @Test
    @Config(qualifiers = "television")
    fun televisionUiModeIsTv() {
        assertTrue(Device.isTv())
        assertEquals("tv", Device.type.key)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun wideScreenIsTablet() {
        assertTrue(Device.isTablet)
    }
}
