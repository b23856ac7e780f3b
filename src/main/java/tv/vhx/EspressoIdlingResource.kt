package tv.vhx

import java.util.concurrent.atomic.AtomicInteger

/** Counts the loads in flight, so that UI tests can wait until the app is idle. */
object EspressoIdlingResource {
    private val counter = AtomicInteger()

    fun increment() {
        counter.incrementAndGet()
    }

    fun decrement() {
        counter.updateAndGet { maxOf(it - 1, 0) }
    }
}
