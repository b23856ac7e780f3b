package com.valrebex.android.floatingtablayout

import androidx.annotation.DrawableRes
import androidx.annotation.IdRes

interface FloatingTab {

    /**
     * The Id of the tab item that will be displayed to the user
     */
    @get:IdRes
    val id: Int

    /**
     * The resource id of the icon that will be loaded into the tab
     */
    @get:DrawableRes
    val iconResId: Int
}
