/*
 * Runs an in-app update flow: it fetches version metadata over HTTP, compares it with the
 * installed version code, downloads the APK, checks its SHA-256 digest, and hands the file to the
 * system installer. No method returns a result; every step reports only by overwriting one shared
 * state flow that callers observe. The expected order is checkForUpdates, then downloadApk with
 * the url and sha256 from UpdateAvailable (it runs verifyApk itself), then launchInstaller with
 * the file from ReadyToInstall. reset returns the state to Idle.
 */
package com.gartarel.milnazaroor.core.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * In-app update handler.
 * Checks for updates, downloads APK payloads, verifies SHA-256 checksums,
 * and triggers Android's native package installer.
 */
class UpdateManager(
    private val context: Context,
    private val okHttpClient: OkHttpClient
) {
    /**
     * Only this class writes the backing flow, and each method overwrites it, so observers always
     * see the most recent step of whichever call ran last.
     */
    private val _status = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val status: StateFlow<UpdateStatus> = _status

    /**
     * Checks for the latest available update from the backend.
     */
    suspend fun checkForUpdates(apiUrl: String) {
        // Set before switching to the IO dispatcher, so observers see Checking even while the
        // request is still queued.
        _status.value = UpdateStatus.Checking
        
        withContext(Dispatchers.IO) {
            try {
                // Ensure API URL ends with trailing slash and points correctly to mobile version endpoint
                var baseUrl = apiUrl
                if (!baseUrl.endsWith("/")) baseUrl += "/"
                
                val checkUrl = if (baseUrl.contains("api/v1")) {
                    "${baseUrl}mobile/latest-version"
                } else {
                    "${baseUrl}api/v1/mobile/latest-version"
                }

                val request = Request.Builder()
                    .url(checkUrl)
                    .build()

                // execute() blocks the thread, which is why this runs inside the IO context. use
                // closes the response on every path, including the early return and thrown
                // exceptions.
                okHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        val msg = "Failed to fetch version metadata: HTTP ${response.code}"
                        System.err.println(msg)
                        _status.value = UpdateStatus.CheckFailed(msg)
                        // Leaves only the withContext block, after the state has already been set
                        // to CheckFailed.
                        return@withContext
                    }

                    // A missing body becomes an empty string, which JSONObject rejects; the catch
                    // below turns that into CheckFailed.
                    val bodyStr = response.body?.string() ?: ""
                    val jsonObj = JSONObject(bodyStr)
                    
                    // Snake_case keys win and camelCase keys are the fallback. If neither is
                    // present, getInt/getString throws and the check ends in CheckFailed. Optional
                    // fields fall back to 1, fixed notes text, or a null hash.
                    val latestVersionCode = if (jsonObj.has("latest_version_code")) jsonObj.getInt("latest_version_code") else jsonObj.getInt("versionCode")
                    val latestVersionName = if (jsonObj.has("latest_version_name")) jsonObj.getString("latest_version_name") else jsonObj.getString("versionName")
                    val minSupportedVersionCode = if (jsonObj.has("min_supported_version_code")) jsonObj.getInt("min_supported_version_code") else 1
                    val isMandatory = when {
                        jsonObj.has("update_required") -> jsonObj.getBoolean("update_required")
                        jsonObj.has("mandatory") -> jsonObj.getBoolean("mandatory")
                        else -> false
                    }
                    val apkUrl = if (jsonObj.has("apk_url")) jsonObj.getString("apk_url") else jsonObj.getString("apkUrl")
                    val releaseNotes = if (jsonObj.has("release_notes")) jsonObj.getString("release_notes") else "New update available."
                    val sha256 = if (jsonObj.has("sha256")) jsonObj.getString("sha256") else null

                    // Version code of the installed build
                    val currentVersionCode = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
                    // The Int latest code is widened to compare with the Long installed code.
                    // Example: installed 5, latest 7, minimum 6 gives required = true even when
                    // mandatory is false. Installed 7 gives UpToDate.
                    if (latestVersionCode > currentVersionCode) {
                        val isEnforced = isMandatory || (currentVersionCode < minSupportedVersionCode)
                        _status.value = UpdateStatus.UpdateAvailable(
                            versionName = latestVersionName,
                            versionCode = latestVersionCode,
                            notes = releaseNotes,
                            required = isEnforced,
                            url = apkUrl,
                            sha256 = sha256
                        )
                    } else {
                        _status.value = UpdateStatus.UpToDate
                    }
                }
            } catch (e: Exception) {
                // Also catches a failing package lookup and JSON type errors, so every failure
                // ends as CheckFailed rather than propagating.
                val errMsg = "Update check failed: ${e.localizedMessage}"
                System.err.println(errMsg)
                _status.value = UpdateStatus.CheckFailed(errMsg)
            }
        }
    }

    /**
     * Downloads the APK file to the app-specific external files directory and verifies checksum.
     */
    suspend fun downloadApk(url: String, targetSha256: String?) {
        withContext(Dispatchers.IO) {
            try {
                // Set inside the try so that even a bad URL in Request.Builder ends as Failed.
                // Size 0 means the length is not yet known.
                _status.value = UpdateStatus.Downloading(0, 0L)
                val request = Request.Builder()
                    .url(url)
                    .build()

                okHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        _status.value = UpdateStatus.Failed("Failed to download APK: HTTP ${response.code}")
                        return@withContext
                    }

                    val body = response.body ?: throw Exception("Empty response body")
                    val contentLength = body.contentLength()
                    // The fixed file name means each download replaces the previous one, and the
                    // delete clears any stale or partial file first.
                    val destFile = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "milnazaroor-update.apk")
                    if (destFile.exists()) destFile.delete()

                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var bytesRead: Int
                    var totalBytesRead = 0L

                    body.byteStream().use { input ->
                        FileOutputStream(destFile).use { output ->
                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                output.write(buffer, 0, bytesRead)
                                totalBytesRead += bytesRead
                                // contentLength is -1 when the server sends no length, so progress
                                // stays 0. Multiplying before dividing keeps precision: 2,500,000
                                // of 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25.
                                val progressPercent = if (contentLength > 0) {
                                    (totalBytesRead * 100 / contentLength).toInt()
                                } else 0
                                _status.value = UpdateStatus.Downloading(progressPercent, contentLength)
                            }
                        }
                    }

                    // This state is only brief, because verifyApk immediately replaces it with
                    // Verifying.
                    _status.value = UpdateStatus.DownloadComplete(destFile, targetSha256)
                    // Runs while the response is still open inside use. verifyApk catches its own
                    // hashing errors and sets the final state.
                    verifyApk(destFile, targetSha256)
                }
            } catch (e: Exception) {
                _status.value = UpdateStatus.Failed("Download failed: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Verifies the downloaded APK using SHA-256 hash if provided.
     */
    private suspend fun verifyApk(file: File, expectedSha256: String?) {
        _status.value = UpdateStatus.Verifying
        withContext(Dispatchers.IO) {
            if (expectedSha256.isNullOrBlank()) {
                // No checksum provided to verify; allow installation (compatibility)
                _status.value = UpdateStatus.ReadyToInstall(file)
                return@withContext
            }

            try {
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var bytesRead: Int

                FileInputStream(file).use { inputStream ->
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        digest.update(buffer, 0, bytesRead)
                    }
                }

                // Each byte is formatted as two lowercase hex digits, giving a 64-character string
                // for SHA-256.
                val hashHex = digest.digest().joinToString("") { "%02x".format(it) }

                // The expected value is trimmed and compared case-insensitively, so uppercase or
                // padded hashes from the server still match.
                if (hashHex.equals(expectedSha256.trim(), ignoreCase = true)) {
                    _status.value = UpdateStatus.ReadyToInstall(file)
                } else {
                    // The rejected file is deleted so launchInstaller can never be handed an APK
                    // that failed the check.
                    file.delete()
                    _status.value = UpdateStatus.Failed("Integrity verification failed. Mismatched SHA-256 checksum.")
                }
            } catch (e: Exception) {
                _status.value = UpdateStatus.Failed("Verification failed: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Triggers Android's package installer using a FileProvider content URI.
     */
    fun launchInstaller(file: File) {
        try {
            // If installs are not yet allowed, the method returns after opening settings and
            // leaves the status unchanged. It must be called again once the user grants
            // permission.
            if (!context.packageManager.canRequestPackageInstalls()) {
                // User hasn't enabled unknown apps source, send them to settings
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                return
            }

            // The authority must match a FileProvider declared for this package. If the file lies
            // outside that provider's paths, this throws, and the catch below reports Failed.
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // Without this grant the installer could not read the content URI, since the file
                // is private to this app.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Required because startActivity is called on a plain Context, which may not be an
                // Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            _status.value = UpdateStatus.Failed("Installer launch failed: ${e.localizedMessage}")
        }
    }

    /**
     * Resets status back to Idle.
     */
    fun reset() {
        // Discards any stored file or error state; the downloaded APK itself stays on disk until
        // the next download deletes it.
        _status.value = UpdateStatus.Idle
    }
}
