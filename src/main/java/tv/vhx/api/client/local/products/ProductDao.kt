/*
 * Cached products; saves replace a row with the same primary key.
 */
package tv.vhx.api.client.local.products

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.api.models.product.OTTProduct

/** Cached products. */
@Dao
interface ProductDao {
    /**
     * Both overloads return Completables, so nothing is written until subscription.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(product: OTTProduct): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg products: OTTProduct): Completable

    /**
     * Fails, rather than emitting nothing, when the id is absent.
     */
    @Query("SELECT * FROM products WHERE id = :id")
    fun get(id: Long): Single<OTTProduct>

    @Query("DELETE FROM products")
    fun deleteAll()
}
