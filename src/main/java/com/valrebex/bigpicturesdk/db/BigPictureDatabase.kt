package com.valrebex.bigpicturesdk.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.valrebex.bigpicturesdk.db.dao.EventDao

abstract class BigPictureDatabase : RoomDatabase() {

    abstract fun eventDao(): EventDao

    companion object {

        @Volatile
        private var instance: BigPictureDatabase? = null

        private val LOCK = Any()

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
