/*
 * Lists an item's cast and then its crew as one vertical column of text rows, one per person.
 * Tapping a row passes the caller a searchable metadata pair made of a fixed key and that person's
 * name. Each render rebuilds the column from scratch.
 */
package tv.vhx.ui.item.cast

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.SearchableMetadataImpl

/** An item's cast and crew, each person searchable. */
class ItemCastView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    fun render(cast: List<CastMember>, crew: List<CrewMember>, onSelected: (SearchableMetadata) -> Unit) {
        removeAllViews()
        // Cast rows come first, named by their actor, and crew rows follow with their own key.
        val people = cast.map { CAST_KEY to it.actor } + crew.map { CREW_KEY to it.name }
        // The view is hidden when both lists are empty.
        isVisible = people.isNotEmpty()
        people.forEach { (key, name) ->
            addView(TextView(context).apply {
                text = name
                setOnClickListener { onSelected(SearchableMetadataImpl(key, name)) }
            })
        }
    }

    private companion object {
        const val CAST_KEY = "cast"
        const val CREW_KEY = "crew"
    }
}
