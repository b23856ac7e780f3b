// Stand-in for the Zendesk Support SDK's ticket custom field (no registry serves it).
package zendesk.support

import com.google.gson.annotations.SerializedName

class CustomField(@SerializedName("id") val id: Long, @SerializedName("value") val value: Any?)
