package tv.vhx.util.diff

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil
import com.valrebex.player.ott.models.Item

/** Items are the same when they are of one class with one id; their contents when title, description and update time match. */
open class GenericItemCallback<T : Item> : DiffUtil.ItemCallback<T>() {

    override fun areItemsTheSame(oldItem: T, newItem: T): Boolean =
        oldItem.javaClass == newItem.javaClass && oldItem.id == newItem.id

    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean =
        oldItem.title == newItem.title &&
            oldItem.description == newItem.description &&
            oldItem.updatedAt == newItem.updatedAt

    companion object : GenericItemCallback<Item>()
}
