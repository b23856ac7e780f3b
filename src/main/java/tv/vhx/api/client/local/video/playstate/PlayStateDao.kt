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
interface PlayStateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg playStates: PlayState): Completable

    @Query("SELECT * FROM play_states WHERE videoId = :videoId")
    fun playStateObservable(videoId: Long): Observable<PlayState>

    @Query("SELECT * FROM play_states WHERE videoId = :videoId")
    fun playStateSingle(videoId: Long): Single<PlayState>

    @Query("DELETE FROM play_states")
    fun deleteAll()
}
