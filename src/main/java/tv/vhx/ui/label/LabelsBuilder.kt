/*
 * Maps each kind of counted item to a pair of string resources and formats a count into the
 * matching label, picking the singular resource only when the count is exactly one.
 */
package tv.vhx.ui.label

import androidx.annotation.StringRes
import tv.vhx.R
import tv.vhx.VHXApplication

enum class LabelsBuilder(@StringRes private val singularResourceId: Int,
                                  @StringRes private val pluralResourceId: Int) {

    Seasons(
            singularResourceId = R.string.general_item_detail_season_text,
            pluralResourceId = R.string.general_item_detail_season_plural_text
    ),

    Videos(
            singularResourceId = R.string.general_item_detail_video_text,
            pluralResourceId = R.string.general_item_detail_video_plural_text
    ),

    /**
     * Both resources are the same here, so the wording never changes with the quantity; only the
     * formatted number does.
     */
    SeasonName(
            singularResourceId = R.string.general_item_detail_season_number_suffix_text,
            pluralResourceId = R.string.general_item_detail_season_number_suffix_text
    ),

    EpisodeName(
            singularResourceId = R.string.general_item_detail_episode_number_suffix_text,
            pluralResourceId = R.string.general_item_detail_episode_number_suffix_text
    ),

    Items(
            singularResourceId = R.string.general_item_detail_item_text,
            pluralResourceId = R.string.general_item_detail_item_plural_text
    ),

    Episodes(
            singularResourceId = R.string.general_item_detail_episode_text,
            pluralResourceId = R.string.general_item_detail_episode_plural_text
    );

    /**
     * Zero, negative and every count other than 1 take the plural resource; for example build(3)
     * formats the plural text with 3, while build(1) formats the singular text with 1.
     */
    fun build(quantity: Int): String = String.format(
            VHXApplication.getString(if (quantity == 1) singularResourceId else pluralResourceId),
            quantity
    )
}
