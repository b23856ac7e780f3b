/*
 * Reports the host app's notification setting and the grant state of its camera, microphone and
 * media-storage permissions as a list of fixed label strings. getPermissions records the
 * notification state first. It then scans the package's requested permissions through the package
 * manager and adds a disabled label for each of the three it did not record.
 */
package com.valrebex.bigpicturesdk.utils.globalinfo

import android.Manifest
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

import androidx.core.app.NotificationManagerCompat

class PermissionsProvider(
    private val packageManager: PackageManager, private val notificationManagerCompat: NotificationManagerCompat,
    private val packageName: String
) {
    /**
     * Example: with notifications on and only CAMERA requested and granted, the result is
     * [notifications_enabled, camera_enabled, medialibrary_disabled, microphone_disabled]; labels
     * from the loop follow the manifest's order.
     */
    fun getPermissions(): List<String> {
        val permissions = mutableListOf(
            if (notificationManagerCompat.areNotificationsEnabled()) NOTIFICATIONS_ENABLED else NOTIFICATIONS_DISABLED
        )
        // These flags mean that a label was added for that permission, not that it was granted,
        // because addPermission returns the list add result; the finally block reads them so it
        // adds no second label.
        var hasCameraPermission = false
        var hasMediaPermission = false
        var hasAudioPermission = false
        try {
            val packageInfo =
                packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            val lastIndexOfPermission = packageInfo.requestedPermissions.size - 1
            for (i in 0..lastIndexOfPermission) {
                when (packageInfo.requestedPermissions[i]) {
                    Manifest.permission.CAMERA -> {
                        hasCameraPermission =
                            addPermission(permissions, packageInfo, i, CAMERA_ENABLED, CAMERA_DISABLED)
                    }
                    Manifest.permission.RECORD_AUDIO -> {
                        hasAudioPermission =
                            addPermission(permissions, packageInfo, i, AUDIO_ENABLED, AUDIO_DISABLED)
                    }
                    Manifest.permission.READ_EXTERNAL_STORAGE -> {
                        hasMediaPermission =
                            addPermission(permissions, packageInfo, i, MEDIA_ENABLED, MEDIA_DISABLED)
                    }
                }
            }
        } catch (e: Exception) {
            // no-op
        } finally {
            // Runs even when the lookup throws, for example on an unknown package name or a null
            // permission array, so permissions never requested or never reached still get a
            // disabled label while labels added before the failure stay.
            if (!hasCameraPermission) permissions.add(CAMERA_DISABLED)
            if (!hasMediaPermission) permissions.add(MEDIA_DISABLED)
            if (!hasAudioPermission) permissions.add(AUDIO_DISABLED)
        }
        return permissions
    }

    private fun addPermission(
        permissions: MutableList<String>, pi: PackageInfo, index: Int, enabledString: String,
        disabledString: String
    ): Boolean {
        val populateString = if (isPermissionGranted(pi, index)) {
            enabledString
        } else {
            disabledString
        }
        return permissions.add(populateString)
    }

    /**
     * Tests the grant bit in the flags entry at the same index as the requested permission; an
     * index outside the flags array counts as not granted.
     */
    private fun isPermissionGranted(pi: PackageInfo, index: Int) =
        index >= 0 && index < pi.requestedPermissionsFlags.size && pi.requestedPermissionsFlags[index] and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0

    private companion object {

        internal const val NOTIFICATIONS_ENABLED: String = "notifications_enabled"
        internal const val NOTIFICATIONS_DISABLED: String = "notifications_disabled"
        internal const val CAMERA_ENABLED: String = "camera_enabled"
        internal const val CAMERA_DISABLED: String = "camera_disabled"
        internal const val MEDIA_ENABLED: String = "medialibrary_enabled"
        internal const val MEDIA_DISABLED: String = "medialibrary_disabled"
        internal const val AUDIO_ENABLED: String = "microphone_enabled"
        internal const val AUDIO_DISABLED: String = "microphone_disabled"
    }
}
