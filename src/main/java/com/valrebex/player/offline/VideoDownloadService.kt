/*
 * Adapts the download library's foreground service by passing notification and channel settings to
 * its superclass. It gets the download manager from DownloadUtil and returns a platform job
 * scheduler only when boot-completed permission is granted. Concrete subclasses still supply the
 * remaining abstract members.
 */
package com.valrebex.player.offline

import android.content.pm.PackageManager
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.PlatformScheduler
import com.google.android.exoplayer2.scheduler.Scheduler

abstract class VideoDownloadService(
  foregroundNotificationId: Int,
  foregroundNotificationUpdateInterval: Long,
  val channelId: String,
  val channelNameResourceId: Int = 0,
  channelDescriptionResourceId: Int = 0
) : DownloadService(
  foregroundNotificationId, foregroundNotificationUpdateInterval,
  channelId, channelNameResourceId, channelDescriptionResourceId
) {

  override fun getDownloadManager(): DownloadManager {
    // Initialises DownloadUtil with the application context and channel before its singleton's
    // manager is read.
    DownloadUtil.init(applicationContext, channelId)
    return DownloadUtil.getInstance().downloadManager
  }

  // Scheduling is only used when the app may be restarted after boot.
  override fun getScheduler(): Scheduler? {
    return if (packageManager.checkPermission(
        "android.permission.RECEIVE_BOOT_COMPLETED", packageName
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      PlatformScheduler(this, JOB_ID)
    } else null
  }

  companion object {
    /**
     * Fixed job id passed to the platform scheduler.
     */
    private const val JOB_ID = 1
  }
}
