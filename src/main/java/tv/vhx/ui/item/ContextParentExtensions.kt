package tv.vhx.ui.item

/** Recursively iterate ancestor [ContextParent]s to find the first parent of type [ContextParent.Product]. */
fun ContextParent.getClosestProductParent(): ContextParent.Product? =
    parent as? ContextParent.Product ?: parent?.getClosestProductParent()

fun ContextParent.toUpNextContext(): UpNextContext =
    UpNextContext(id, if (this is ContextParent.Product) UpNextType.PRODUCT else UpNextType.COLLECTION)
