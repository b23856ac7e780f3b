package tv.vhx.util

/** The site's configuration served by the public API, handed to the analytics integrations. */
class SiteConfiguration
