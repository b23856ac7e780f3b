package tv.vhx.util

/** The kind of network the device is connected through. */
enum class ConnectionType { NO_CONNECTION, CELLULAR_OR_METERED, WIFI_OR_NOT_METERED }
