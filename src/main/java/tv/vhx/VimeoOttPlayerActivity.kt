/*
 * Creates one player service per activity in onCreate and releases it in onDestroy, so
 * getPlayerService returns null outside that span. While resumed, the activity registers a
 * listener with the shared cast manager and forwards session start, ending and end to open hooks
 * for subclasses. These steps are skipped when no cast manager exists. updatePipParams rebuilds
 * the picture-in-picture action from the shared player's current state.
 */
package tv.vhx

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import androidx.appcompat.app.AppCompatActivity
import com.valrebex.player.chromecast.SimpleCastManagerListener
import tv.vhx.video.playback.VHXPlayerService

/** Base of the phone's activity: its player service (media buttons, cast playlist), cast session events and picture-in-picture controls. */
abstract class VimeoOttPlayerActivity : AppCompatActivity() {

    private var playerService: VHXPlayerService? = null

    private val castManagerListener = object : SimpleCastManagerListener {
        override fun onSessionStarted() = this@VimeoOttPlayerActivity.onSessionStarted()
        override fun onSessionEnding() = this@VimeoOttPlayerActivity.onSessionEnding()
        override fun onSessionEnded() = this@VimeoOttPlayerActivity.onSessionEnded()
    }

    fun getPlayerService(): VHXPlayerService? = playerService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playerService = VHXPlayerService(MediaSessionCompat(this, "VHXPlayerService"))
    }

    /**
     * The listener is added in onResume and removed in onPause, so only a resumed activity
     * receives cast session events and registrations do not pile up across resumes.
     */
    override fun onResume() {
        super.onResume()
        VHXApplication.castManager?.apply {
            addCastManagerListener(castManagerListener)
            onResume()
        }
    }

    override fun onPause() {
        VHXApplication.castManager?.apply {
            removeCastManagerListener(castManagerListener)
            onPause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        playerService?.release()
        playerService = null
        super.onDestroy()
    }

    open fun onSessionStarted() = Unit

    open fun onSessionEnding() = Unit

    open fun onSessionEnded() = Unit

    /** The picture-in-picture window's play/pause action, which the video screen receives as a "media_control" broadcast. */
    fun updatePipParams() {
        // PictureInPictureParams and RemoteAction exist only from API 26, so older versions return
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // The icon shows what a tap will do, pause while playing and play while paused, so this
        // must be called again after the playing state changes.
        val icon = if (VHXApplication.player.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        // Request code 0 with the same intent yields the same PendingIntent on each call, and
        // setPackage keeps the broadcast inside this app.
        val intent = PendingIntent.getBroadcast(this, 0, Intent("media_control").setPackage(packageName), PendingIntent.FLAG_IMMUTABLE)
        val title = getString(R.string.app_name)
        setPictureInPictureParams(
            PictureInPictureParams.Builder().setActions(listOf(RemoteAction(Icon.createWithResource(this, icon), title, title, intent))).build()
        )
    }

    fun updatePipControls() = updatePipParams()
}
