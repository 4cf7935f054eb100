/*
 * Integration tests that run MainViewModel through the real ApiClient against StubBackend, which
 * @Before starts when nothing listens on the API address. Each test signs in with a fresh random
 * phone number through the TestSupport helpers, so tests share the server but not a user. Results
 * arrive on the main looper, so the tests wait with awaitMain instead of asserting right after a
 * call.
 */
package com.gartarel.milnazaroor

import android.os.Looper
import com.gartarel.milnazaroor.data.ApiClient
import com.gartarel.milnazaroor.data.AuthSession
import com.gartarel.milnazaroor.data.ChatRequest
import com.gartarel.milnazaroor.data.OnboardingRequest
import com.gartarel.milnazaroor.ui.screens.ChatMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.time.Duration

/** MainViewModel through the real ApiClient, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelBackendTest {
    @Before
    fun startBackend() = StubBackend.ensureRunning()

    @Test
    fun signInWithCodeFromOutbox() {
        val viewModel = newViewModel()
        val phone = newPhoneNumber()
        viewModel.phoneNumber = phone
        viewModel.requestOtp()
        awaitMain { viewModel.isOtpRequested }
        assertTrue(viewModel.isOtpCountdownActive)
        assertEquals(60, viewModel.otpCountdownSeconds)

        val code = StubBackend.lastCode(phone)
        // A wrong code of the right length: the first digit is raised by one modulo 10, so
        // "482913" becomes "582913". It passes the local six-character rule and is refused by the
        // server.
        viewModel.otpCode = "${(code[0] - '0' + 1) % 10}${code.drop(1)}"
        viewModel.verifyOtp()
        awaitMain { !viewModel.isLoading }
        assertEquals("Invalid or expired code", viewModel.errorMessage)
        assertFalse(viewModel.isSignedIn)

        viewModel.otpCode = code
        viewModel.verifyOtp()
        awaitMain { viewModel.isSignedIn && !viewModel.isLoading }
        assertNull(viewModel.errorMessage)
        assertEquals(phone, AuthSession.getPhoneNumber())
        assertFalse(AuthSession.getAccessToken().isNullOrBlank())

        // Sixty one-second steps of the looper clock run the whole countdown out.
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertFalse(viewModel.isOtpCountdownActive)
    }

    @Test
    fun restoredSessionGoesToTheDashboard() {
        // The first view model leaves the session in AuthSession. A new view model reads it while
        // constructing, so isSignedIn holds at once, while onboarding, matches and insights wait
        // for the profile check to return.
        newViewModel().apply { signIn(); onboard() }
        val restored = newViewModel()
        assertTrue(restored.isSignedIn)
        awaitMain { restored.isOnboarded && restored.enrichedMatches.isNotEmpty() && restored.aiInsights != null }
        assertEquals("Sam", restored.onboardingFirstName)
    }

    @Test
    fun restoredSessionShowsAFailedProfileCheck() {
        newViewModel().apply { signIn(); onboard() }
        val default = ProxySelector.getDefault()
        // Set after sign-in: every connection goes through a proxy on local port 1, where nothing
        // is expected to listen, so only the restored view model's profile check fails. The
        // finally block puts the default back for later tests.
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("127.0.0.1", 1)))
        try {
            val restored = newViewModel()
            awaitMain { restored.errorMessage != null }
            assertTrue(restored.errorMessage!!.startsWith("Network error: "))
        } finally {
            ProxySelector.setDefault(default)
        }
    }

    @Test
    fun onboardingSavesProfileThenMatchesAndInsightsLoad() {
        val viewModel = newViewModel()
        viewModel.signIn()
        viewModel.onboard(city = "Mumbai", tags = setOf("Fitness", "Creative"))
        // enrichedMatches must equal the server's matches, each passed through getEnrichedMatch,
        // which gives the same persona for the same user id.
        assertEquals(viewModel.matches.map { viewModel.getEnrichedMatch(it) }, viewModel.enrichedMatches)
        assertTrue(viewModel.enrichedMatches.any { "same_city" in it.reasonCodes && "shared_interest:fitness" in it.reasonCodes })
        assertEquals(listOf("Fitness", "Creative"), viewModel.aiInsights!!.lifestyleTags)
    }

    @Test
    fun coachChatRepliesAndInsightsKeepTheMessage() {
        val viewModel = newViewModel()
        viewModel.signIn()
        viewModel.onboard()
        // Whitespace-only input is ignored: no bubble is added and the coach does not start
        // typing.
        viewModel.chatInput = "   "
        viewModel.sendChatMessage()
        assertTrue(viewModel.chatMessages.isEmpty())
        assertFalse(viewModel.isCoachTyping)

        viewModel.chatInput = "I love long hugs after a hard day"
        viewModel.sendChatMessage()
        // The user's bubble is added at once, before any reply, and typing is turned on.
        assertEquals(listOf(ChatMessage("I love long hugs after a hard day", isUser = true)), viewModel.chatMessages)
        assertTrue(viewModel.isCoachTyping)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        awaitMain { !viewModel.isCoachTyping }
        val reply = viewModel.chatMessages.last()
        assertFalse(reply.isUser)
        assertNotNull(reply.summarySegment)
        assertNotNull(reply.followUp)
        // Insights are refreshed after the reply and now list the chat message as a source signal.
        awaitMain { viewModel.aiInsights!!.sourceSignals == listOf("I love long hugs after a hard day") }
    }

    @Test
    fun chatServerErrorBecomesCoachBubble() {
        val viewModel = newViewModel()
        viewModel.signIn()
        // A token the server does not know makes the chat call fail, and the error text comes back
        // as a coach bubble.
        AuthSession.setAccessToken("no-longer-valid")
        viewModel.chatInput = "Hello"
        viewModel.sendChatMessage()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        awaitMain { !viewModel.isCoachTyping }
        assertEquals(ChatMessage("Sorry, I encountered an issue: Not signed in", isUser = false), viewModel.chatMessages.last())
    }

    @Test
    fun signOutEndsTheSessionOnServerAndLocally() {
        val viewModel = newViewModel()
        viewModel.signIn()
        viewModel.onboard()
        val token = AuthSession.getAccessToken()
        viewModel.logout()
        awaitMain { !viewModel.isSignedIn && !viewModel.isLoading }
        assertNull(AuthSession.getAccessToken())
        assertNull(AuthSession.getPhoneNumber())
        assertFalse(viewModel.isOnboarded)
        assertTrue(viewModel.enrichedMatches.isEmpty())
        assertNull(viewModel.aiInsights)

        // Putting the old token back shows that the server ended the session too: the profile
        // status call gets 401.
        AuthSession.setAccessToken(token)
        val status = runBlocking { ApiClient.create(RuntimeEnvironment.getApplication()).getProfileStatus() }
        assertEquals(401, status.code())
    }

    @Test
    fun preferencesAndLearningCallsWithNoScreen() {
        // Only the session from signIn is used; the API is then called directly, with no screen or
        // view model in between.
        newViewModel().signIn()
        val api = ApiClient.create(RuntimeEnvironment.getApplication())
        runBlocking {
            val saved = api.updatePreferences(OnboardingRequest("Sam", 31, "Delhi", "", 1, 80, listOf("Reading")))
            assertEquals("Delhi", saved.body()!!.city)
            api.sendChat(ChatRequest("I need my space"))
            assertEquals(listOf("I need my space"), api.getAIInsights().body()!!.sourceSignals)
            // resetLearning clears the recorded signals. After pauseLearning, a chat message is
            // not recorded, while the lifestyle tags from the saved preferences stay.
            assertTrue(api.resetLearning().body()!!.success)
            assertTrue(api.getAIInsights().body()!!.sourceSignals.isEmpty())

            assertTrue(api.pauseLearning().body()!!.success)
            assertTrue(api.getProfileStatus().body()!!.learningPaused)
            api.sendChat(ChatRequest("I love hugs"))
            val insight = api.getAIInsights().body()!!
            assertTrue(insight.sourceSignals.isEmpty())
            assertEquals(listOf("Reading"), insight.lifestyleTags)
        }
    }
}
