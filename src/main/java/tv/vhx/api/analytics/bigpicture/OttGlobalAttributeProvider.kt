/*
 * Builds the global "app_global" attribute record that the analytics SDK requests through
 * GlobalAttributesProvider. Device, session and site values are fixed once in a mutable map at
 * construction. The viewer id starts as null and is changed later through userId, which reads and
 * writes the same map entry. Each createGlobalData call turns the current map into a payload with
 * a fresh millisecond timestamp, so a userId change shows up in the next record.
 */
package tv.vhx.api.analytics.bigpicture

import android.os.Build
import com.valrebex.bigpicturesdk.interactions.services.toPayload
import com.valrebex.bigpicturesdk.utils.globalinfo.EventInfo
import com.valrebex.bigpicturesdk.utils.globalinfo.GlobalAttributesProvider
import tv.vhx.util.Device

internal class OttGlobalAttributeProvider(
    deviceId: String,
    sessionId: String,
    siteId: String
) : GlobalAttributesProvider {

    var userId: String?
        get() = globalProperties["viewer_id"] as? String
        set(value) {
            globalProperties["viewer_id"] = value
        }

    /**
     * deviceType and platform are getter-only properties with no backing field, so reading them
     * here during construction works even though they are declared further down.
     */
    private val globalProperties: MutableMap<String, Any?> = mutableMapOf(
        "device_category" to (if (Device.isMobile()) VxDeviceCategory.Mobile else VxDeviceCategory.Tv).value,
        "device_id" to deviceId,
        "device_manufacturer" to Build.MANUFACTURER,
        "device_model" to Build.MODEL,
        "device_type" to deviceType.value,
        "platform" to platform.value,
        "session_id" to sessionId,
        "site_id" to siteId,
        "viewer_id" to null
    )

    override fun isAllDataReady(): Boolean = true

    override fun createGlobalData() = EventInfo(
        name = "app_global",
        tsMs = System.currentTimeMillis(),
        version = 6,
        fields = globalProperties.toPayload().orEmpty()
    )

    /**
     * Fire TV is tested first so that it takes precedence over the general TV check if both checks
     * are true.
     */
    private val deviceType: VxDeviceType
        get() = when {
            Device.isFireTv() -> VxDeviceType.FireTv
            Device.isTv() -> VxDeviceType.AndroidTv
            else -> VxDeviceType.AndroidMobile
        }

    private val platform: VxPlatform
        get() = when {
            Device.isFireTv() -> VxPlatform.FireTv
            Device.isTv() -> VxPlatform.AndroidTv
            else -> VxPlatform.Android
        }
}
