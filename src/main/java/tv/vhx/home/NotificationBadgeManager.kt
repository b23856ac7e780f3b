package tv.vhx.home

import io.reactivex.Observable
import kotlinx.coroutines.rx2.asObservable
import tv.vhx.VHXApplication

/** Whether a tab shows a badge: the lists tab while downloads are under way. */
object NotificationBadgeManager {
    fun getBadgeObservable(item: HomeTabBarFragment.HomeTabBarItem): Observable<Boolean>? = when (item) {
        HomeTabBarFragment.HomeTabBarItem.LISTS -> VHXApplication.offlineContentDatabase.offlineVideos().allAsFlow()
            .asObservable().map { videos -> videos.any { !it.isCompleted() } }
        else -> null
    }
}
