/*
 * Gathers device playback capabilities, account identifiers and a DRM-based HDCP check into one
 * DiagnosticsInfo snapshot, and runs an NDT7 download speed test. The UI reads both results only
 * through two StateFlows. The diagnostics flow stays null until updateDiagnosticsInfoStateFlow is
 * called. The speed flow starts empty, shows a "calculating" string when a test starts, then shows
 * a speed or an error message when the test's onFinished callback runs.
 */
package tv.vhx.tv.home.settings

import android.media.MediaDrm
import android.os.Build
import androidx.lifecycle.ViewModel
import com.google.android.exoplayer2.C
import com.valrebex.player.core.CodecHelper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.measurementlab.ndt7.android.NDTTest
import net.measurementlab.ndt7.android.models.ClientResponse
import net.measurementlab.ndt7.android.utils.DataConverter
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import tv.vhx.R
import tv.vhx.VHXApplication

class TVDiagnosticsViewModel: ViewModel() {

    /**
     * Written by startDownloadSpeedTest and then by NDTTestImpl.onFinished, so it always holds
     * display text rather than a number.
     */
    private val _networkSpeedStateFlow = MutableStateFlow("")
    /**
     * Each update replaces the whole snapshot instead of changing fields in place.
     */
    private val _diagnosticsInfoStateFlow = MutableStateFlow<DiagnosticsInfo?>(null)

    val networkSpeedStateFlow: StateFlow<String> = _networkSpeedStateFlow
    val diagnosticsInfoStateFlow: StateFlow<DiagnosticsInfo?> = _diagnosticsInfoStateFlow

    enum class VideoCodecFormat(val value: String) {
        HEVC("video/hevc"),
        MPEG4("video/mpeg4"),
        AVC("video/avc");

        companion object {
            /**
             * Matches on the MIME value, not the constant name: "video/avc" gives AVC, while "AVC"
             * or an unknown type gives null.
             */
            fun from(name: String): VideoCodecFormat? {
                return values().find { it.value == name }
            }
        }
    }

    data class DiagnosticsInfo(
        var maxHeight: Int = 0,
        var maxWidth: Int = 0,
        var maxFrameRate: Int = 0,
        var isHDCPCapable: Boolean = false,
        var codecs: String,
        var deviceId: String? = null,
        var deviceModel: String? = null,
        var appVersion: String? = null,
        var userEmail: String? = null,
        var userID: String? = null,
        var osVersion: String? = null
    )

    private fun getDiagnosticsInfo() : DiagnosticsInfo {
        /**
         * Most fields are copied straight from these parameters; a null maxWidth becomes 0 in the
         * snapshot.
         */
        val deliveryParams = CodecHelper.inferDeliveryParams()
        return DiagnosticsInfo(
            codecs = deliveryParams.codecs,
            maxHeight = deliveryParams.maxHeight,
            maxWidth = deliveryParams.maxWidth ?: 0,
            maxFrameRate = deliveryParams.maxFps,
            isHDCPCapable = isHdcpCapable(),
            deviceId = VHXApplication.preferences.deviceId,
            deviceModel = deliveryParams.model,
            appVersion = VHXApplication.version,
            userEmail = VHXApplication.preferences.userEmail,
            userID = VHXApplication.preferences.userId,
            osVersion = deliveryParams.osVersion
        )
    }

    // Treats the ability to open a Widevine DRM session as HDCP capability.
    private fun isHdcpCapable(): Boolean {
        // Any exception while opening the Widevine instance counts as not capable, so this method
        // never throws.
        try {
            val mediaDrm = MediaDrm(C.WIDEVINE_UUID)
            // close() is used from API 28 (P) onward and release() on older versions, so the
            // instance is freed either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mediaDrm.close()
            } else {
                mediaDrm.release()
            }
            return true
        } catch (e: Exception) {
            return false
        }
    }

    fun updateDiagnosticsInfoStateFlow() {
        _diagnosticsInfoStateFlow.value = getDiagnosticsInfo()
    }

    fun startDownloadSpeedTest() {
        // Set before the test starts so the UI shows progress until onFinished overwrites it.
        _networkSpeedStateFlow.value =  VHXApplication.context.getString(R.string.settings_option_diagnostics_tv_network_calculating)
        NDTTestImpl(createHttpClient()).startTest(NDTTest.TestType.DOWNLOAD)
    }

    private fun createHttpClient(
        connectTimeoutSec: Long = 10,
        readTimeoutSec: Long = 10,
        writeTimeoutSec: Long = 10
    ): OkHttpClient {
        // At level NONE the interceptor is attached but logs nothing.
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.NONE
        return OkHttpClient.Builder()
            .connectTimeout(connectTimeoutSec, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
            .writeTimeout(writeTimeoutSec, TimeUnit.SECONDS)
            .addInterceptor(interceptor)
            .build()
    }

    /**
     * An inner class so the callback can write the outer view model's private speed flow.
     */
    private inner class NDTTestImpl(okHttpClient: OkHttpClient) : NDTTest(okHttpClient) {

        override fun onFinished(
            clientResponse: ClientResponse?,
            error: Throwable?,
            testType: TestType
        ) {
            super.onFinished(clientResponse, error, testType)

            // With no client response, speed is null and is formatted into the message as null.
            val speed = clientResponse?.let { DataConverter.convertToMbps(it) }

            // Always written first; a non-null error then replaces it, so the error message wins
            // when both are present.
            _networkSpeedStateFlow.value = VHXApplication.context.getString(R.string.settings_option_diagnostics_tv_network_speed, speed)

            error?.let {
                it.printStackTrace()
                _networkSpeedStateFlow.value = VHXApplication.context.getString(R.string.general_errors_connection_issue_message_error)
            }
        }

    }
}
