/*
 * Binds a settings entry to a card, showing On or Off beside options whose preference is a
 * BooleanPreference and no value text for any other entry.
 */
package tv.vhx.tv.home.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.databinding.TvSettingsCardBinding

/** A settings option card: its title and, for an on/off preference, its value. */
class TvSettingsCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(TvSettingsCardBinding.inflate(LayoutInflater.from(parent.context), parent, false).root)

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val binding = TvSettingsCardBinding.bind(viewHolder.view)
        // An item that is not a Settings throws ClassCastException here.
        val settings = item as Settings
        binding.settingsCardTitle.text = settings.title
        val preference = (settings as? Settings.Option)?.preference as? Preference.BooleanPreference
        // A null preference sets null text, which clears a value left by an earlier bind of a
        // recycled view.
        binding.settingsCardPreferenceValue.text = preference?.let {
            viewHolder.view.context.getString(if (it.value) R.string.settings_option_on_text else R.string.settings_option_off_text)
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
}
