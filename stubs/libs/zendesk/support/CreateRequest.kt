// Stand-in for the Zendesk Support SDK's new request (no registry serves it).
package zendesk.support

import com.google.gson.annotations.SerializedName

class CreateRequest {
    @SerializedName("subject") var subject: String? = null
    @SerializedName("description") var description: String? = null
    @SerializedName("custom_fields") var customFields: List<CustomField> = emptyList()
    @SerializedName("tags") var tags: List<String> = emptyList()
}
