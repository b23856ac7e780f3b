package tv.vhx.ui.access

/** What the identity provider hands back after a single sign-on: the code to trade for a token and its PKCE verifier. */
data class SsoData(val authCode: String?, val codeVerifier: String?)
