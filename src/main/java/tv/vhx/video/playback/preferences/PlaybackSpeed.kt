/*
 * Lists the offered playback speeds, each with its label, multiplier and icon. The companion finds
 * an entry by exact multiplier.
 */
package tv.vhx.video.playback.preferences

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import tv.vhx.R
import tv.vhx.VHXApplication

enum class PlaybackSpeed(@StringRes val nameRes: Int, val value: Float, @DrawableRes val drawableRes: Int) {

    X0_5(R.string.setting_playback_speed_050x_text, 0.5f, R.drawable.tv_playback_speed_0_5x_icon),
    X0_75(R.string.setting_playback_speed_075x_text, 0.75f, R.drawable.tv_playback_speed_0_75x_icon),
    X1(R.string.settings_option_video_playback_speed_normal_text, 1f, R.drawable.tv_playback_speed_icon),
    X1_25(R.string.setting_playback_speed_125x_text, 1.25f, R.drawable.tv_playback_speed_1_25x_icon),
    X1_50(R.string.setting_playback_speed_150x_text, 1.5f, R.drawable.tv_playback_speed_1_5x_icon),
    X2(R.string.setting_playback_speed_2x_text, 2f, R.drawable.tv_playback_speed_2x_icon);

    /**
     * Returns the localized label, so lists that display entries show readable text.
     */
    override fun toString() = VHXApplication.getString(nameRes)

    companion object {

        // Uses exact float equality and throws NoSuchElementException when no entry matches, e.g.
        // 3f.
        fun valueOf(value: Float) = values().first { it.value == value }

        // Falls back to the normal speed's index, 2, when nothing matches, e.g. indexOf(3f) gives
        // 2.
        fun indexOf(value: Float) = values().indexOfFirst { it.value == value }.takeIf { it >= 0 } ?: X1.ordinal

    }

}
