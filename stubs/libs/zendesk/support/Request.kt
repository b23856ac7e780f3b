// Stand-in for the Zendesk Support SDK's created request (no registry serves it).
package zendesk.support

import com.google.gson.annotations.SerializedName

class Request(@SerializedName("id") val id: String?)
