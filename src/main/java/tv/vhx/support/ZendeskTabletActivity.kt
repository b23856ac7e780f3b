package tv.vhx.support

/** The help center on tablets and TV. */
class ZendeskTabletActivity : ZendeskActivity()
