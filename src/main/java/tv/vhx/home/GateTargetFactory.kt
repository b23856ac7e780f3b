package tv.vhx.home

import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.GateAction
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.GateActionRouter

/** The gate that a denied extra file leads to. */
object GateTargetFactory {
    fun getGateTarget(gateAction: GateAction): NavigationTarget = GateActionRouter(Screen.NONE).getTargetFor(gateAction)
}
