package tv.vhx.api.client.local

import io.reactivex.Completable
import tv.vhx.api.models.video.playstate.PlayState

/** Stores the play state in the offline database. */
fun PlayState.save(): Completable = VimeoOTTLocalStorage.PlayStateStorage.save(this)
