/*
 * Drives MainViewModel's update flow under Robolectric: check, download, checksum check, install
 * hand-off and reset, each step observed through updateStatus. StubBackend is started before every
 * test and serves both the update details and the bytes the saved file is compared against.
 * Install is run twice on the same file, first with unknown-source installs disallowed and then
 * allowed, and each call is judged by the activity intent it started. The other tests cover an
 * already-installed version code, a checksum mismatch and an address that gives no answer.
 */
package com.gartarel.milnazaroor

import android.content.Intent
import android.os.Environment
import android.provider.Settings
import com.gartarel.milnazaroor.core.update.UpdateStatus
import com.gartarel.milnazaroor.ui.screens.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The in-app update through MainViewModel against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    /**
     * The Robolectric application, whose package manager and started activities are changed and
     * read through shadows.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, because every check and download below depends on StubBackend
     * answering.
     */
    @Before
    fun startBackend() = StubBackend.ensureRunning()

    /**
     * Starts a check and returns the offered update once updateStatus becomes UpdateAvailable; the
     * cast relies on awaitMain having seen that state.
     */
    private fun MainViewModel.checkedUpdate(): UpdateStatus.UpdateAvailable {
        checkForUpdates()
        awaitMain { updateStatus is UpdateStatus.UpdateAvailable }
        return updateStatus as UpdateStatus.UpdateAvailable
    }

    @Test
    fun checkDownloadVerifyInstallAndReset() {
        val viewModel = newViewModel()
        val update = viewModel.checkedUpdate()
        assertEquals(63, update.versionCode)
        assertEquals("1.1.0", update.versionName)
        assertFalse(update.required)

        // Passes the hash reported by the check, so a matching download ends in ReadyToInstall
        // holding the saved file.
        viewModel.downloadUpdate(update.url, update.sha256)
        awaitMain { viewModel.updateStatus is UpdateStatus.ReadyToInstall }
        val file = (viewModel.updateStatus as UpdateStatus.ReadyToInstall).file
        assertArrayEquals(StubBackend.get(update.url), file.readBytes())

        // With install permission denied, installUpdate opens the unknown-app-sources settings for
        // this package instead of the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        viewModel.installUpdate(file)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.gartarel.milnazaroor", settings.dataString)

        // Once installs are allowed, the same file goes to the system installer as an APK behind a
        // content URI under the app's FileProvider authority.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        viewModel.installUpdate(file)
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content", installer.data!!.scheme)
        assertEquals("com.gartarel.milnazaroor.fileprovider", installer.data!!.authority)

        // Reset must bring the status back to Idle after a finished download.
        viewModel.resetUpdateStatus()
        awaitMain { viewModel.updateStatus == UpdateStatus.Idle }
    }

    @Test
    fun installedUpdateIsNotOfferedAgain() {
        // Sets the installed versionCode to 63, the same version the server offers, so the check
        // reports UpToDate and offers nothing.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 63
        val viewModel = newViewModel()
        viewModel.checkForUpdates()
        awaitMain { viewModel.updateStatus == UpdateStatus.UpToDate }
    }

    @Test
    fun wrongChecksumFailsAndDeletesTheFile() {
        val viewModel = newViewModel()
        val update = viewModel.checkedUpdate()
        // A hash of digest length that does not match the download must end in Failed with the
        // checksum message.
        viewModel.downloadUpdate(update.url, "0".repeat(64))
        awaitMain { viewModel.updateStatus is UpdateStatus.Failed }
        assertEquals(
            "Integrity verification failed. Mismatched SHA-256 checksum.",
            (viewModel.updateStatus as UpdateStatus.Failed).message,
        )
        // The rejected download must also be removed from the app's external Downloads folder.
        assertFalse(File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "milnazaroor-update.apk").exists())
    }

    @Test
    fun unreachableBackendEndsCheckFailed() {
        val viewModel = newViewModel()
        // Calls updateManager directly with an explicit address that the test expects nothing to
        // answer; the failure must still reach the view model's updateStatus as CheckFailed.
        runBlocking { viewModel.updateManager.checkForUpdates("http://127.0.0.1:1/") }
        awaitMain { viewModel.updateStatus is UpdateStatus.CheckFailed }
    }
}
