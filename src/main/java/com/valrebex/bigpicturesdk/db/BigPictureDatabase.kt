/*
 * Room database with one table of EventEntry rows at schema version 1, whose payload column goes
 * through LocalPayloadConverter. Callers get a database by invoking the companion, which builds it
 * lazily once and then returns the same instance.
 */
package com.valrebex.bigpicturesdk.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.valrebex.bigpicturesdk.db.dao.EventDao
import com.valrebex.bigpicturesdk.db.entity.EventEntry

@Database(entities = [EventEntry::class], version = 1, exportSchema = false)
@TypeConverters(LocalPayloadConverter::class)
abstract class BigPictureDatabase : RoomDatabase() {

    abstract fun eventDao(): EventDao

    companion object {

        @Volatile
        private var instance: BigPictureDatabase? = null

        private val LOCK = Any()

        /**
         * The second null check inside synchronized stops two threads that both saw null from each
         * building a database.
         */
        operator fun invoke(context: Context): BigPictureDatabase = instance ?: synchronized(LOCK) {
            instance
                ?: buildDatabase(context)
                    .also { instance = it }
        }

        private fun buildDatabase(context: Context): BigPictureDatabase = Room.databaseBuilder(
            context, BigPictureDatabase::class.java, "BigPictureEntries.db"
        ).build()
    }
}
