/*
 * The user's purchases by product id, read singly, by a list of ids or by expiry.
 */
package tv.vhx.api.client.local.purchase

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Single
import java.util.Date
import tv.vhx.api.models.product.PurchaseInfo

/** The user's purchases, by product. */
@Dao
interface PurchaseDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(purchase: PurchaseInfo): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg purchases: PurchaseInfo): Completable

    @Query("SELECT * FROM purchases WHERE productId = :productId")
    fun get(productId: Long): Single<PurchaseInfo>

    /**
     * Room expands the list into the IN clause; an empty list matches no rows and yields an empty
     * list.
     */
    @Query("SELECT * FROM purchases WHERE productId IN (:productIds)")
    fun list(productIds: List<Long>): Single<List<PurchaseInfo>>

    /**
     * Rows whose expiresAt is NULL never compare as less, so they are never listed as expired.
     */
    @Query("SELECT * FROM purchases WHERE expiresAt < :date")
    fun listExpired(date: Date): Single<List<PurchaseInfo>>

    @Query("DELETE FROM purchases WHERE productId = :productId")
    fun delete(productId: Long): Completable

    @Query("DELETE FROM purchases")
    fun deleteAll(): Completable
}
