package com.valrebex.bigpicturesdk.utils.globalinfo

import com.valrebex.bigpicturesdk.config.SessionInfoProvider

/**
 * Defines the requirements for a Global Provider.
 */
interface GlobalAttributesProvider {
    /**
     * Provides the global data as an [EventInfo]
     */
    fun createGlobalData(): EventInfo

    /**
     * Provides dynamic way to know if information is ready before sending analytics
     */
    fun isAllDataReady(): Boolean

    /**
     * Provides ability to set SessionInfoProvider
     */
    fun setSessionInfoProvider(sessionInfoProvider: SessionInfoProvider) {
        // No-op by default.
    }

    /**
     * Provides ability to update fields by default after create event
     */
    fun updateEventIfNeeded(eventInfo: EventInfo): EventInfo = eventInfo
}
