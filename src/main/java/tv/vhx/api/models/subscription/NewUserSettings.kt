package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel

/** Settings chosen when the account was created, sent once signed in. */
data class NewUserSettings(@SerializedName("marketing_opt_in") val marketingOptIn: Boolean) : JSONModel()
