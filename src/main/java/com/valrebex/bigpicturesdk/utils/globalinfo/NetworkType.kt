/*
 * Connection kinds, each with the label it reports.
 */
package com.valrebex.bigpicturesdk.utils.globalinfo

enum class NetworkType(val analyticsName: String) {
    NO_SERVICE("NO_SERVICE"),
    CELLULAR("CELLULAR"),
    /**
     * `BLUETOOTH`, `ETHERNET` and `WIFI` all share the label "WIFI".
     */
    BLUETOOTH("WIFI"),
    ETHERNET("WIFI"),
    WIFI("WIFI")
}
