package tv.vhx

import java.util.concurrent.atomic.AtomicInteger

/** Counts the video loads under way, so that UI tests can wait for them. */
object EspressoIdlingResource {
    private val counter = AtomicInteger()

    fun increment() = counter.incrementAndGet()

    fun decrement() = counter.decrementAndGet()
}
