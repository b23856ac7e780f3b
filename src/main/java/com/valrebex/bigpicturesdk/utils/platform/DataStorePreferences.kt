package com.valrebex.bigpicturesdk.utils.platform

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Dedicated class to handle reading of persisted preference data and notification whenever
 * any changes occur with the set value.
 *
 * @param key Identifier of the preference.
 */
internal class DataStorePreferences<T : Any>(
    private val defaultValue: T,
    private val dataStore: DataStore<Preferences>,
    val key: Preferences.Key<T>,
) {

    /**
     * Provides a flow that allows the user to subscribe to value updates of the requested
     * preference.
     */
    val flowableValue: Flow<T> = dataStore.data
        .map { preferences ->
            preferences[key] ?: defaultValue
        }

    /**
     * Updates the selected preference to the requested value.
     *
     * @param newValue Value the user would like to store.
     */
    suspend fun update(newValue: T): Preferences =
        dataStore.edit { preferences ->
            preferences[key] = newValue
        }
}
