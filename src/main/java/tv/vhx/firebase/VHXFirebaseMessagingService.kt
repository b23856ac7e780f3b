package tv.vhx.firebase

import tv.vhx.extension.debugLog

/** Push messages: Firebase Cloud Messaging is not part of this build, so there is no device token to register. */
class VHXFirebaseMessagingService {
    companion object {
        fun sendRegistrationTokenToBackend() = debugLog("No push messaging token to register")
    }
}
