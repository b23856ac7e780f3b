/*
 * Device categories, each with the lowercase label it reports.
 */
package com.valrebex.bigpicturesdk.utils.globalinfo

enum class DeviceType(val analyticsName: String) {
    TV("tv"),
    TABLET("tablet"),
    PHONE("phone")
}
