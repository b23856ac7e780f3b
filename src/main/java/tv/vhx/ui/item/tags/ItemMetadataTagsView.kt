/*
 * Shows an item's tags as one comma-separated line of text in which each tag name is its own
 * clickable span. Clicking a tag passes the caller a searchable metadata pair made of a fixed key
 * and the tag name.
 */
package tv.vhx.ui.item.tags

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.SearchableMetadataImpl
import com.valrebex.player.ott.models.video.metadata.Tag
import tv.vhx.databinding.ItemTagsViewBinding
import tv.vhx.util.ClickableTextSpan

/** An item's tags, each one searchable. */
class ItemMetadataTagsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val binding = ItemTagsViewBinding.inflate(LayoutInflater.from(context), this)

    init {
        orientation = VERTICAL
    }

    fun render(tags: List<Tag>, onSelected: (SearchableMetadata) -> Unit) {
        isVisible = tags.isNotEmpty()
        // LinkMovementMethod is what lets the spans inside the text view receive clicks.
        binding.tagsMetadata.movementMethod = LinkMovementMethod.getInstance()
        binding.tagsMetadata.text = SpannableStringBuilder().apply {
            tags.forEachIndexed { index, tag ->
                if (index > 0) append(SEPARATOR)
                // The span covers only the appended name, so the separator stays plain text. With
                // tags a and b, the text is "a, b" with two spans.
                append(tag.name, ClickableTextSpan(false) { onSelected(SearchableMetadataImpl(QUERY_KEY, tag.name)) }, 0)
            }
        }
    }

    private companion object {
        const val QUERY_KEY = "tag"
        const val SEPARATOR = ", "
    }
}
