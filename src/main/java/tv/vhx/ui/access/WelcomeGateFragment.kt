/*
 * Reuses the roadblock gate flow, reporting its first step as the welcome gate screen.
 */
package tv.vhx.ui.access

import tv.vhx.api.analytics.Screen

class WelcomeGateFragment : RoadblockGateFragment() {

    override val startStepScreen = Screen.WELCOME_GATE

    companion object
}
