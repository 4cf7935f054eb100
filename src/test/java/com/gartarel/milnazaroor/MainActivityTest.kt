/*
 * UI tests that start the real MainActivity under Robolectric and act as a user through the
 * Compose test rule. The first test needs no server, since an empty phone number is refused before
 * any request. The second starts StubBackend and walks from sign-in through onboarding to the
 * Matches and Coach tabs. It waits on visible text rather than on view-model state.
 */
package com.gartarel.milnazaroor

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** MainActivity as a user meets it, under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * AndroidViewModelFactory keeps the first Application it is given in a static field, which
     * outlives Robolectric's per-test Application; without this, a later test's view model would
     * get an earlier test's Application and its stored session.
     */
    @Before
    fun forgetEarlierApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Polls the semantics tree for up to 15 seconds until a node with this text exists; with
     * substring set, part of a node's text is enough.
     */
    private fun awaitText(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun sendCodeWithEmptyPhoneNumberIsRefused() {
        compose.onNodeWithText("Send code").performClick()
        compose.onNodeWithText("Please enter a valid phone number").assertIsDisplayed()
    }

    @Test
    fun walkThroughSignInOnboardingMatchesAndCoach() {
        StubBackend.ensureRunning()
        val phone = newPhoneNumber()
        compose.onNodeWithText("Phone number").performTextInput(phone)
        compose.onNodeWithText("Send code").performClick()
        awaitText("Verify")
        // The code is read from the backend's outbox, so the test follows the same path as a user
        // typing the code they were sent.
        compose.onNodeWithText("6-digit code").performTextInput(StubBackend.lastCode(phone))
        compose.onNodeWithText("Verify").performClick()

        awaitText("Your profile")
        compose.onNodeWithText("First name").performTextInput("Sam")
        compose.onNodeWithText("City").performTextInput("Mumbai")
        compose.onNodeWithText("Fitness").performScrollTo().performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()

        awaitText("Matches")
        compose.onNodeWithText("Matches").performClick()
        // same_city is a reason-code chip, so seeing it means a match loaded and was marked as
        // sharing the user's city.
        awaitText("same_city")

        compose.onNodeWithText("Coach").performClick()
        compose.onNodeWithText("Message your coach").performTextInput("I love long hugs")
        compose.onNodeWithText("Send").performClick()
        // Advances the paused main looper's clock by 1200 ms, so work posted with up to that much
        // delay runs before the reply is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        awaitText("physical touch", substring = true)
    }
}
