/*
 * Holds a numeric id with an optional, nullable up-next type.
 */
package tv.vhx.ui.item

/**
 * Contexts are equal when both id and type match.
 */
data class UpNextContext(
  val id: Long,
  val type: UpNextType?
)
