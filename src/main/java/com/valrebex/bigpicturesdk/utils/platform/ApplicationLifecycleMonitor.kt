package com.valrebex.bigpicturesdk.utils.platform

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.valrebex.bigpicturesdk.config.SessionInfoProvider
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Class responsible for managing lifecycle events that occur within an Android Application and
 * tracking the current session.
 */
class ApplicationLifecycleMonitor(
    dataStore: DataStore<Preferences>,
    private val onPauseListener: () -> Unit,
) :
    DefaultLifecycleObserver, SessionInfoProvider, CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    /**
     * Contains the current session id.
     */
    override var sessionId = -1
        private set

    /**
     * Timer used to expire the session after the application has been paused.
     */
    private val timer = Timer("session timer", true)

    /**
     * Keeps track of when the session has expired.
     */
    private var hasSessionExpired = false

    override var isAppInBackground = true
        private set

    /**
     * The unix time, in milliseconds, representing the time the session was opened.
     */
    override var sessionOpenUnixTime: Long? = null
        private set

    override val isFirstSessionStarted: Boolean
        get() = sessionOpenUnixTime != null

    /**
     * Task that marks the session as expired once the timer has finished.
     */
    private var sessionTimerTask: TimerTask? = null

    /**
     * Ensures the cached listener is only invoked once.
     */
    internal var hasInvokedListener = false

    /**
     * Class responsible for managing the persistence of the session id to the data store.
     * This allows for the session id to be incremented accordingly.
     */
    private val sessionIdPrefs =
        DataStorePreferences(0, dataStore, intPreferencesKey("session_id"))

    init {
        launch {
            sessionIdPrefs.flowableValue.collect {
                val previousSessionId = sessionId
                sessionId = it
                if (previousSessionId == -1) {
                    // Only start a session for the first value read from storage.
                    startNewSession()
                    if (!hasInvokedListener) {
                        hasInvokedListener = true
                    }
                }
            }
        }
    }

    /**
     * Called when the application has been created. Starts a new session.
     *
     * @param owner Current Lifecycle the application is in.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        startNewSession()
    }

    /**
     * Called when the application is in resumed state. This removes the session timer task and the
     * current session will continue to be utilized. Any events fired during this timer will be
     * associated with the id of the session.
     *
     * @param owner Current lifecycle of the application.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        sessionTimerTask?.cancel()
        isAppInBackground = false
        if (hasSessionExpired) {
            // Session has expired, so we will start a new one
            startNewSession()
        }
    }

    /**
     * Called when the application is paused. This kicks off the session countdown, allowing a
     * period of time for a user to continue using the same session.
     *
     * @param owner Current lifecycle of the application.
     */
    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        onPauseListener.invoke()
        val task = object : TimerTask() {
            /**
             * Code to be executed when the timer finishes. When this is invoked the session is
             * considered expired.
             */
            override fun run() {
                hasSessionExpired = true
            }
        }
        timer.schedule(task, sessionTimeout)
        sessionTimerTask = task
        isAppInBackground = true
    }

    /**
     * Method responsible for starting a fresh session. During this process the session open time is
     * captured. Additionally the session id is incremented within the data store. Calling this
     * method will ensure the user has a new session.
     */
    internal fun startNewSession() {
        if (sessionId != -1) {
            hasSessionExpired = false
            sessionOpenUnixTime = Date().time

            launch {
                // Session is incremented on a new thread to keep work off of the main thread.
                sessionId++
                sessionIdPrefs.update(sessionId)
            }
        }
    }

    companion object {
        // 30 minute session timeout
        private val sessionTimeout = TimeUnit.MINUTES.toMillis(30)
    }
}
