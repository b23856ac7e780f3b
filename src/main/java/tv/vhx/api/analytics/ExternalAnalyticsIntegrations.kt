package tv.vhx.api.analytics

/** Third-party integrations of this build: none, the site's own and BigPicture are always added. */
fun getExternalAnalyticsIntegrations(): List<AnalyticsIntegration<*>> = emptyList()
