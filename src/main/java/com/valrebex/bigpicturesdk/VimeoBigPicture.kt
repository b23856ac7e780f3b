package com.valrebex.bigpicturesdk

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.valrebex.bigpicturesdk.config.Configuration
import com.valrebex.bigpicturesdk.config.SessionInfoProvider
import com.valrebex.bigpicturesdk.db.BigPictureDatabase
import com.valrebex.bigpicturesdk.interactions.services.EventConvertible
import com.valrebex.bigpicturesdk.interactions.services.FresnelService
import com.valrebex.bigpicturesdk.interactions.services.Service
import com.valrebex.bigpicturesdk.interactions.services.Services
import com.valrebex.bigpicturesdk.utils.globalinfo.DefaultPlatformInfoProvider
import com.valrebex.bigpicturesdk.utils.globalinfo.PlatformInfoProvider
import com.valrebex.bigpicturesdk.utils.platform.ApplicationLifecycleMonitor

interface VimeoBigPicture {

    /**
     * Track an event [EventConvertible] and persist it to the db.
     * Events tracked this way will be processed in the same manner
     * as automatically tracked [Event]s - they'll be sent along in
     * batches, to limit the number of requests to the service.
     */
    fun track(event: EventConvertible)

    /**
     * Track a list of events [EventConvertible] and persist them to the db.
     * Events tracked this way will be processed in the same manner
     * as automatically tracked [Event]s - they'll be sent along in
     * batches, to limit the number of requests to the service.
     */
    fun track(events: List<EventConvertible>)

    /**
     * Contains a set of important session details set
     * by the SDK that custom clients need to report as part of
     * the [Event] payload
     */
    val sessionInfoProvider: SessionInfoProvider

    companion object Factory {
        private var sharedInstance: VimeoBigPictureImpl? = null

        fun getInstance(): VimeoBigPicture {
            return sharedInstance ?: throw AssertionError("VimeoBigPicture instance must be configured before use")
        }

        @JvmOverloads
        @Suppress("FunctionParameterNaming") // Allow backing properties
        fun init(
            context: Context,
            configuration: Configuration,
            database: BigPictureDatabase = BigPictureDatabase.invoke(context),
            // TODO Is it even necessary to have a default implementation of this being passed around?
            applicationLifecycleMonitor: ApplicationLifecycleMonitor =
                ApplicationLifecycleMonitor(context.dataStore, ::onAppPaused),
            platformInfoProvider: PlatformInfoProvider = DefaultPlatformInfoProvider(context),
            services: List<Service> = configuration.services.map { service ->
                when (service) {
                    Services.FRESNEL -> FresnelService(context, configuration, platformInfoProvider)
                }
            },
            lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle
        ) {
            sharedInstance = VimeoBigPictureImpl(
                configuration,
                database,
                services,
                applicationLifecycleMonitor,
                lifecycle
            )
            configuration.globalAttributesProvider.setSessionInfoProvider(applicationLifecycleMonitor)
        }

        private val Context.dataStore: DataStore<Preferences> by preferencesDataStore("settings")

        private fun onAppPaused() = sharedInstance?.onApplicationPause()
    }
}
