/*
 * Helpers shared by the Robolectric tests. StubBackend starts the Python server at the build's API
 * address and reads codes from its outbox. The other helpers make phone numbers, build view models
 * and wait on the main looper. The signIn and onboard extensions return only once state has
 * settled.
 */
package com.gartarel.milnazaroor

import android.os.Looper
import com.gartarel.milnazaroor.data.AuthSession
import com.gartarel.milnazaroor.ui.screens.MainViewModel
import org.json.JSONArray
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.URL
import kotlin.random.Random

/**
 * Starts the backend stand-in (stubs/backend.py) on the host and port of the build's API_BASE_URL
 * unless one is listening there already, and reads the codes it would have sent.
 */
object StubBackend {
    val url = URL(BuildConfig.API_BASE_URL)

    fun ensureRunning() {
        if (listening()) return
        // Output goes to a log file; the process is started only when nothing answers on the port.
        val process = ProcessBuilder("python3", "stubs/backend.py", "--host", url.host, "--port", url.port.toString())
            .redirectErrorStream(true)
            .redirectOutput(File("target/stub-backend.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Polls every 100 ms for up to 15 seconds and fails at once if the process has exited.
        val deadline = System.currentTimeMillis() + 15_000
        while (!listening()) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "The backend stand-in did not start" }
            Thread.sleep(100)
        }
    }

    private fun listening() = try {
        Socket(url.host, url.port).close()
        true
    } catch (e: IOException) {
        false
    }

    /**
     * The path resolves against the base URL, so for a base ending in /api/ the path outbox
     * reaches /api/outbox.
     */
    fun get(path: String): ByteArray = URL(url, path).readBytes()

    /** The code in the last message the stand-in sent to this number. */
    fun lastCode(phone: String): String {
        val outbox = JSONArray(String(get("outbox")))
        // Scans newest first and takes the latest message to this number; the first run of six
        // digits in its body is the code.
        val message = (outbox.length() - 1 downTo 0).map { outbox.getJSONObject(it) }.first { it.getString("to") == phone }
        return Regex("\\d{6}").find(message.getString("body"))!!.value
    }
}

/**
 * Seven random digits after +1999, so each test uses a new user on the shared server.
 */
fun newPhoneNumber() = "+1999" + Random.nextInt(1_000_000, 9_999_999)

/** MainViewModel as MainActivity creates it: AuthSession initialised first. */
fun newViewModel(): MainViewModel {
    val app = RuntimeEnvironment.getApplication()
    AuthSession.init(app)
    return MainViewModel(app)
}

/** Runs what the main looper has queued until the condition holds. */
fun awaitMain(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // idle runs everything queued so far, and the 20 ms sleep lets network threads deliver
        // results between rounds.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for the main looper" }
        Thread.sleep(20)
    }
}

/**
 * Signs in and waits for the profile check that follows, which sets onboardingFirstName to the
 * server's answer; a check still in flight would otherwise undo a later onboarding.
 */
fun MainViewModel.signIn(phone: String = newPhoneNumber()) {
    phoneNumber = phone
    requestOtp()
    awaitMain { isOtpRequested }
    otpCode = StubBackend.lastCode(phone)
    // No server answer equals this value, so the moment it changes marks the end of the profile
    // check.
    onboardingFirstName = PROFILE_NOT_CHECKED
    verifyOtp()
    awaitMain { isSignedIn && !isLoading && onboardingFirstName != PROFILE_NOT_CHECKED }
}

private const val PROFILE_NOT_CHECKED = "(profile not checked yet)"

fun MainViewModel.onboard(city: String = "Mumbai", tags: Set<String> = setOf("Fitness", "Creative")) {
    onboardingFirstName = "Sam"
    onboardingAge = "30"
    onboardingCity = city
    onboardingTags.value = tags
    submitOnboarding()
    awaitMain { isOnboarded && enrichedMatches.isNotEmpty() && aiInsights != null }
}
