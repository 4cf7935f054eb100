package com.gartarel.milnazaroor.core.update

import java.io.File

/**
 * States of the app update flow, from checking for a newer build through
 * downloading and installing it.
 */
sealed interface UpdateStatus {
    /** Initial state — nothing has been checked yet. */
    object Idle : UpdateStatus

    /** Currently checking for an update. */
    object Checking : UpdateStatus

    /** A newer build is available. */
    data class UpdateAvailable(
        val versionName: String,
        val versionCode: Int,
        val notes: String,
        val required: Boolean,
        val url: String,
        val sha256: String?,
    ) : UpdateStatus

    /** The installed build is already current. */
    object UpToDate : UpdateStatus

    /** Checking for an update failed. */
    data class CheckFailed(val message: String) : UpdateStatus

    /** Download is in flight. */
    data class Downloading(val progress: Int, val totalBytes: Long) : UpdateStatus

    /** The downloaded file is being verified. */
    object Verifying : UpdateStatus

    /** The file is ready to be installed. */
    data class ReadyToInstall(val file: File) : UpdateStatus

    /** The download or install failed. */
    data class Failed(val message: String) : UpdateStatus

    /** The download finished. */
    data class DownloadComplete(val file: File, val sha256: String?) : UpdateStatus
}
