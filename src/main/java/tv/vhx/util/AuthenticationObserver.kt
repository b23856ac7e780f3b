package tv.vhx.util

/** A screen told when the user signs in or out. */
interface AuthenticationObserver {
    fun onAuthenticateStateChanged(isAuthenticated: Boolean)
}
