package tv.vhx.extension

import com.valrebex.player.core.TextTrack

/** How the app remembers a chosen text track: by its language, or its label when it has none. */
fun TextTrack.getLanguageOrLabel(): String = languageCode ?: label
