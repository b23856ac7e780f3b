package tv.vhx.util.ui.theme

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import tv.vhx.R
import tv.vhx.VHXApplication

/** QA only: switches between the dark and the light theme, then starts the home again. */
class ChangeThemeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VHXApplication.preferences.chosenTheme =
            if (VHXApplication.preferences.chosenTheme == R.style.LightAppTheme) R.style.AppTheme else R.style.LightAppTheme
        setResult(RESULT_OK)
        // the home is created again in the chosen theme
        VHXApplication.restart(this)
    }
}
