/*
 * Stores every tracked event as one database row per configured service and later posts them per
 * service in batches. All database work and sending run on one scope limited to a single IO
 * thread, so inserts, counts and sends never interleave. A send starts when the queued total
 * reaches the configured limit after a track, or when onApplicationPause is called. It is skipped
 * until the global attributes report all data ready.
 */
package com.valrebex.bigpicturesdk

import androidx.lifecycle.Lifecycle
import com.valrebex.bigpicturesdk.config.Configuration
import com.valrebex.bigpicturesdk.config.SessionInfoProvider
import com.valrebex.bigpicturesdk.db.BigPictureDatabase
import com.valrebex.bigpicturesdk.db.entity.EventEntry
import com.valrebex.bigpicturesdk.interactions.functional.Either
import com.valrebex.bigpicturesdk.interactions.services.EventConvertible
import com.valrebex.bigpicturesdk.interactions.services.Service
import com.valrebex.bigpicturesdk.utils.platform.ApplicationLifecycleMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Queues tracked events in the database and sends them in batches when the app pauses or a batch fills.
 */
internal class VimeoBigPictureImpl(
    private val configuration: Configuration,
    database: BigPictureDatabase,
    private val services: List<Service>,
    applicationLifecycleMonitor: ApplicationLifecycleMonitor,
    lifecycle: Lifecycle
) : VimeoBigPicture {

    override val sessionInfoProvider: SessionInfoProvider = applicationLifecycleMonitor

    private val eventDao = database.eventDao()

    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    init {
        lifecycle.addObserver(applicationLifecycleMonitor)
    }

    override fun track(event: EventConvertible) = track(listOf(event))

    override fun track(events: List<EventConvertible>) {
        scope.launch {
            // Each event is stored once per service, e.g. 2 events with 2 services insert 4 rows.
            eventDao.insert(services.flatMap { service ->
                events.map { EventEntry(name = it.name, payload = it.payload, service = service.type.name) }
            })
            if (eventDao.count() >= configuration.eventsAmountLimit) send()
        }
    }

    fun onApplicationPause() {
        scope.launch { send() }
    }

    private fun send() {
        if (!configuration.globalAttributesProvider.isAllDataReady()) return
        services.forEach { service ->
            do {
                // Takes up to limit rows for this service, lowest id first. A sent full batch may
                // leave more rows, so the loop repeats. A short, empty or failed batch ends this
                // service's turn and keeps unsent rows, e.g. with limit 50 and 120 rows the
                // batches are 50, 50 and 20.
                val batch = eventDao.getEvents(service.type.name, configuration.eventsAmountLimit)
                val sent = batch.isNotEmpty() && service.send(batch) is Either.Right
                if (sent) eventDao.delete(batch)
            } while (sent && batch.size == configuration.eventsAmountLimit)
        }
    }
}
