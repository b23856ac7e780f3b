/*
 * Shows diagnostics held by a view model. Two state flows are collected, one writing the network
 * speed text and one filling every info field once the info is no longer null. Both collectors are
 * tied to the view's lifecycle and stop when the view is destroyed. Collection starts before the
 * view model is asked to refresh the info and start the speed test.
 */
package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import tv.vhx.databinding.FragmentTvDiagnosticsBinding

/** TV diagnostics: the device's playback capabilities, the account and a download speed test. */
class TVDiagnosticsFragment : Fragment() {
    private val viewModel by viewModels<TVDiagnosticsViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentTvDiagnosticsBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // bind reuses the view returned by onCreateView instead of inflating a new one.
        val binding = FragmentTvDiagnosticsBinding.bind(view)
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.networkSpeedStateFlow.collect { binding.tvNetworkSpeed.text = it }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // filterNotNull skips the initial null state until the info has been loaded.
            viewModel.diagnosticsInfoStateFlow.filterNotNull().collect { info ->
                binding.tvMaxHeight.text = info.maxHeight.toString()
                binding.tvMaxWidth.text = info.maxWidth.toString()
                binding.tvMaxFps.text = info.maxFrameRate.toString()
                binding.tvHdcpCapable.text = info.isHDCPCapable.toString()
                binding.tvCodecs.text = info.codecs
                binding.tvDeviceId.text = info.deviceId
                binding.tvModel.text = info.deviceModel
                binding.tvAppVersion.text = info.appVersion
                binding.tvEmail.text = info.userEmail
                binding.tvUserId.text = info.userID
                binding.tvOsVersion.text = info.osVersion
            }
        }
        // Called on each view creation, so returning to this screen refreshes the info and runs
        // the speed test again.
        viewModel.updateDiagnosticsInfoStateFlow()
        viewModel.startDownloadSpeedTest()
    }
}
