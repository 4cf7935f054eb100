/*
 * Tests of MainViewModel rules that hold without a server: bad input is refused with a message,
 * and the loading and sign-in state stay unchanged. StubBackend is never started, so these checks
 * must fail before any request.
 */
package com.gartarel.milnazaroor

import com.gartarel.milnazaroor.data.MatchItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view model's own rules, which refuse input before any network call. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelRulesTest {
    @Test
    fun refusesCodeThatIsNotSixCharactersLong() {
        val viewModel = newViewModel()
        viewModel.phoneNumber = newPhoneNumber()
        // Five characters, one short of the six the rule needs.
        viewModel.otpCode = "12345"
        viewModel.verifyOtp()
        assertEquals("Please enter a 6-digit OTP", viewModel.errorMessage)
        assertFalse(viewModel.isLoading)
        assertFalse(viewModel.isSignedIn)
    }

    @Test
    fun refusesOnboardingUnder18() {
        val viewModel = newViewModel()
        viewModel.onboardingFirstName = "Sam"
        viewModel.onboardingCity = "Mumbai"
        // First name and city are filled, so only the age rule refuses 17.
        viewModel.onboardingAge = "17"
        viewModel.submitOnboarding()
        assertEquals("Please complete all fields. Age must be 18+", viewModel.errorMessage)
        assertFalse(viewModel.isLoading)
        assertFalse(viewModel.isOnboarded)
    }

    @Test
    fun enrichedMatchKeepsOnePersonaAndTheServerFields() {
        val viewModel = newViewModel()
        val item = MatchItem("u-42", 87.9, "You both like Fitness.", listOf("shared_interest:fitness"))
        val first = viewModel.getEnrichedMatch(item)
        // The persona is picked by user id, so a different score keeps the name and bio, while the
        // score, explanation and reason codes come from the item.
        val again = viewModel.getEnrichedMatch(item.copy(score = 12.0))
        assertEquals(first.name, again.name)
        assertEquals(first.bio, again.bio)
        assertEquals(87.9, first.score, 0.0)
        assertEquals("You both like Fitness.", first.explanation)
        assertEquals(listOf("shared_interest:fitness"), first.reasonCodes)
        // Forty different ids pick names from exactly these five personas.
        val names = (1..40).map { viewModel.getEnrichedMatch(item.copy(matchUserId = "u-$it")).name }.toSet()
        assertEquals(setOf("Aanya", "Kabir", "Neha", "Vikram", "Zara"), names)
    }
}
