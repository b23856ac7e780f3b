package tv.vhx.navigation

/** Options a router takes into account when picking a destination. */
enum class NavigationOptions {
    VIEW_MORE,
    FULLSCREEN,
    TRAILER
}
