package tv.vhx.api.client.local.video.playstate

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import tv.vhx.api.models.video.playstate.PlayState

/** Play states of videos, kept with the offline content. */
@Dao
abstract class PlayStateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract fun insert(vararg playStates: PlayState)

    /** Runs on the subscribing thread (Room's own Completables don't), so it can join a transaction there. */
    fun save(vararg playStates: PlayState): Completable = Completable.fromAction { insert(*playStates) }

    @Query("SELECT * FROM play_states WHERE videoId = :videoId")
    abstract fun playStateObservable(videoId: Long): Observable<PlayState>

    @Query("SELECT * FROM play_states WHERE videoId = :videoId")
    abstract fun playStateSingle(videoId: Long): Single<PlayState>

    @Query("DELETE FROM play_states")
    abstract fun deleteAll()
}
