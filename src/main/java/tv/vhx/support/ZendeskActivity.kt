package tv.vhx.support

import androidx.appcompat.app.AppCompatActivity

/** The help center and its articles (Zendesk); the support issue fills it in. */
class ZendeskActivity : AppCompatActivity()
