package tv.vhx.browse

/** Holds the notification shown above the Browse rows, if any, and reports each change. */
class NotificationsController(private val onChanged: () -> Unit) {
    var notificationSessionRow: NotificationRowSession? = null
        set(value) {
            field = value
            onChanged()
        }

    data class NotificationRowSession(val message: String)
}
