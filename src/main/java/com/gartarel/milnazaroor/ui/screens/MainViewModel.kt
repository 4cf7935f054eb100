/*
 * Holds the app's screen state as Compose state and drives it with coroutines on viewModelScope:
 * phone sign-in by one-time code, a profile status check, onboarding, dashboard loading, coach
 * chat and app updates. A successful code check leads into checkProfileStatus, which loads the
 * dashboard only once onboarding is complete; submitOnboarding and each successful chat reply load
 * it again. Most calls report through the shared isLoading and errorMessage fields, while chat
 * failures appear as bubbles in chatMessages instead. Update work is passed to UpdateManager, and
 * its status flow is copied into updateStatus for as long as the view model lives.
 */
package com.gartarel.milnazaroor.ui.screens

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.gartarel.milnazaroor.core.update.UpdateManager
import com.gartarel.milnazaroor.core.update.UpdateStatus
import com.gartarel.milnazaroor.data.AIProfileInsight
import com.gartarel.milnazaroor.data.ApiClient
import com.gartarel.milnazaroor.data.AuthSession
import com.gartarel.milnazaroor.data.ChatRequest
import com.gartarel.milnazaroor.data.EnrichedMatch
import com.gartarel.milnazaroor.data.MatchItem
import com.gartarel.milnazaroor.data.OnboardingRequest
import com.gartarel.milnazaroor.data.OtpRequest
import com.gartarel.milnazaroor.data.OtpVerifyRequest
import com.gartarel.milnazaroor.data.Persona
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import java.io.File

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient.create(application)
    /**
     * A separate plain client, used only as the HTTP client handed to UpdateManager below.
     */
    private val updateClient = OkHttpClient()
    /**
     * Keeps the running countdown coroutine so a later start can cancel it.
     */
    private var countdownJob: Job? = null
    /**
     * Cancelling first matters: two live loops would each decrement the same counter, and 60
     * seconds would run out in about 30. With seconds = 60 the loop runs 60 times, about one
     * second apart, then clears isOtpCountdownActive.
     */
    fun startOtpCountdown(seconds: Int) {
        countdownJob?.cancel()
        otpCountdownSeconds = seconds
        isOtpCountdownActive = true
        countdownJob = viewModelScope.launch {
            while (otpCountdownSeconds > 0) {
                delay(1000)
                otpCountdownSeconds--
            }
            isOtpCountdownActive = false
        }
    }

    /**
     * Property initializers run top to bottom, so updateClient above already exists when this is
     * built.
     */
    val updateManager = UpdateManager(application, updateClient)

    // Loading & Error state
    var isLoading by mutableStateOf(false)
        private set
    /**
     * The setter is public, so the UI can set or clear the message directly.
     */
    var errorMessage by mutableStateOf<String?>(null)

    // Auth states
    var isSignedIn by mutableStateOf(AuthSession.isSignedIn())
        private set
    var phoneNumber by mutableStateOf("")
    var otpCode by mutableStateOf("")
    var isOtpRequested by mutableStateOf(false)
    /**
     * Holds the server's expiry value; the countdown in requestOtp always starts at 60 whatever
     * this is.
     */
    var otpExpiresIn by mutableStateOf(0)

    // Onboarding states
    var isOnboarded by mutableStateOf(false)
        private set
    var onboardingFirstName by mutableStateOf("")
    /**
     * Kept as text and parsed only in submitOnboarding, so a non-numeric entry is caught there.
     */
    var onboardingAge by mutableStateOf("25")
    var onboardingCity by mutableStateOf("")
    var onboardingBio by mutableStateOf("")
    /**
     * Floats suit a slider; submitOnboarding truncates both with toInt, so 12.9f is sent as 12.
     */
    var onboardingMinDistance by mutableStateOf(5f)
    var onboardingMaxDistance by mutableStateOf(50f)
    /**
     * Not a delegated property: callers read and write through .value, and assigning a new set is
     * what Compose observes.
     */
    var onboardingTags = mutableStateOf(setOf<String>())

    // Dashboard & Chat states
    var chatMessages by mutableStateOf<List<ChatMessage>>(emptyList())
        private set
    var chatInput by mutableStateOf("")
    var matches by mutableStateOf<List<MatchItem>>(emptyList())
        private set
    var enrichedMatches by mutableStateOf<List<EnrichedMatch>>(emptyList())
        private set
    var aiInsights by mutableStateOf<AIProfileInsight?>(null)
        private set
    var isCoachTyping by mutableStateOf(false)
        private set

    // OTP Countdown Timer state
    var isOtpCountdownActive by mutableStateOf(false)
        private set
    var otpCountdownSeconds by mutableStateOf(0)
        private set

    // Update state
    var updateStatus by mutableStateOf<UpdateStatus>(UpdateStatus.Idle)
        private set

    init {
        AuthSession.init(application)
        // Re-read now that AuthSession.init has run; a stored session goes straight to the profile
        // check.
        isSignedIn = AuthSession.isSignedIn()
        if (isSignedIn) {
            checkProfileStatus()
        }

        // Mirror the update manager's status
        viewModelScope.launch {
            // collectLatest keeps running until viewModelScope is cancelled, so updateStatus
            // tracks every status the manager emits.
            updateManager.status.collectLatest { status ->
                updateStatus = status
            }
        }
    }

    fun clearError() {
        errorMessage = null
    }

    // ── AUTHENTICATION ────────────────────────────────────────────────────────

    fun requestOtp() {
        // Only blank input is rejected here; any other format check is left to the server.
        if (phoneNumber.isBlank()) {
            errorMessage = "Please enter a valid phone number"
            return
        }
        isLoading = true
        errorMessage = null
        viewModelScope.launch {
            try {
                val response = api.requestOtp(OtpRequest(phoneNumber))
                if (response.isSuccessful && response.body() != null) {
                    val otpResp = response.body()!!
                    isOtpRequested = true
                    otpExpiresIn = otpResp.expiresInSeconds
                    startOtpCountdown(60)
                } else {
                    // When the server sends an error body, its raw text is shown as the message.
                    errorMessage = response.errorBody()?.string() ?: "Failed to request OTP"
                }
            } catch (e: Exception) {
                errorMessage = "Network error: ${e.localizedMessage}"
            } finally {
                isLoading = false
            }
        }
    }

    fun verifyOtp() {
        // Only the length is checked, so six characters of any kind pass to the server.
        if (otpCode.length != 6) {
            errorMessage = "Please enter a 6-digit OTP"
            return
        }
        isLoading = true
        errorMessage = null
        viewModelScope.launch {
            try {
                val response = api.verifyOtp(OtpVerifyRequest(phoneNumber, otpCode))
                if (response.isSuccessful && response.body() != null) {
                    val session = response.body()!!
                    // Token and phone are saved before isSignedIn flips and the profile check
                    // starts.
                    AuthSession.setAccessToken(session.accessToken)
                    AuthSession.setPhoneNumber(phoneNumber)
                    isSignedIn = true
                    checkProfileStatus()
                } else {
                    errorMessage = response.errorBody()?.string() ?: "Invalid OTP"
                }
            } catch (e: Exception) {
                errorMessage = "Network error: ${e.localizedMessage}"
            } finally {
                isLoading = false
            }
        }
    }

    // ── ONBOARDING PROFILE ───────────────────────────────────────────────────

    fun checkProfileStatus() {
        // Unlike the other calls, this neither sets isLoading nor clears an earlier errorMessage.
        viewModelScope.launch {
            try {
                val response = api.getProfileStatus()
                if (response.isSuccessful && response.body() != null) {
                    val status = response.body()!!
                    // A non-successful call leaves isOnboarded unchanged and shows no error; a
                    // failed one shows the error.
                    isOnboarded = status.onboardingComplete
                    AuthSession.setFirstName(status.firstName)
                    // A null first name becomes an empty form field, so the onboarding screen
                    // starts blank rather than failing.
                    onboardingFirstName = status.firstName ?: ""
                    if (isOnboarded) {
                        loadDashboardData()
                    }
                }
            } catch (e: Exception) {
                errorMessage = "Network error: ${e.localizedMessage}"
            }
        }
    }

    fun submitOnboarding() {
        val ageInt = onboardingAge.toIntOrNull()
        // First name and city must be non-blank and age must parse to at least 18: "17" and "abc"
        // both fail, "18" passes. Bio may be empty.
        if (onboardingFirstName.isBlank() || ageInt == null || ageInt < 18 || onboardingCity.isBlank()) {
            errorMessage = "Please complete all fields. Age must be 18+"
            return
        }
        isLoading = true
        errorMessage = null
        viewModelScope.launch {
            try {
                // Tags go from the set into a list, so each tag is sent once.
                val req = OnboardingRequest(
                    firstName = onboardingFirstName,
                    age = ageInt,
                    city = onboardingCity,
                    bio = onboardingBio,
                    minDistanceKm = onboardingMinDistance.toInt(),
                    maxDistanceKm = onboardingMaxDistance.toInt(),
                    preferenceTags = onboardingTags.value.toList()
                )
                val response = api.saveOnboarding(req)
                // Only the status code matters here; any response body is ignored.
                if (response.isSuccessful) {
                    isOnboarded = true
                    loadDashboardData()
                } else {
                    errorMessage = response.errorBody()?.string() ?: "Failed to save onboarding"
                }
            } catch (e: Exception) {
                errorMessage = "Network error: ${e.localizedMessage}"
            } finally {
                isLoading = false
            }
        }
    }

    // ── DASHBOARD & CHAT DATA ─────────────────────────────────────────────────

    fun loadDashboardData() {
        // Both loads run in order in one coroutine, and each has its own try, so a failed match
        // load still lets insights load. A failure keeps the earlier values, shows no error and
        // leaves isLoading alone.
        viewModelScope.launch {
            // Load matches
            try {
                val matchesResp = api.getMatches()
                if (matchesResp.isSuccessful && matchesResp.body() != null) {
                    val baseMatches = matchesResp.body()!!.matches
                    // Both lists are set from the same response, so enrichedMatches keeps the
                    // order and length of matches.
                    matches = baseMatches
                    // Attach a local persona to each match
                    enrichedMatches = baseMatches.map { match ->
                        getEnrichedMatch(match)
                    }
                }
            } catch (e: Exception) {
                // Ignore failures
            }

            // Load AI insights
            try {
                val aiResp = api.getAIInsights()
                if (aiResp.isSuccessful && aiResp.body() != null) {
                    aiInsights = aiResp.body()
                }
            } catch (e: Exception) {
                // Ignore failures
            }
        }
    }

    fun getEnrichedMatch(item: MatchItem): EnrichedMatch {
        // Math.abs and % 5 map the id's hash to one of the five entries below; a hash of 12, for
        // example, gives index 2 and the third persona. Equal matchUserId values always get the
        // same persona.
        val index = Math.abs(item.matchUserId.hashCode()) % 5
        val personas = listOf(
            Persona(
                name = "Aanya",
                age = 24,
                city = "Mumbai",
                occupation = "UI/UX Designer",
                bio = "Always searching for the perfect matcha latte. Design thinker, weekend hiker.",
                promptQuestion = "My simple pleasures...",
                promptAnswer = "Fresh rain on hot asphalt and clean grid layouts.",
                tags = listOf("Creative", "Coffee Lover", "Fitness")
            ),
            Persona(
                name = "Kabir",
                age = 27,
                city = "Bangalore",
                occupation = "Backend Architect",
                bio = "Optimizing queries by day, playing guitar by night. Let's talk tech and vinyl.",
                promptQuestion = "I'm looking for...",
                promptAnswer = "Someone who can debate tabs vs spaces but won't hold it against me.",
                tags = listOf("Gaming", "Tech Enthusiast", "Music Nerd")
            ),
            Persona(
                name = "Neha",
                age = 26,
                city = "Delhi",
                occupation = "Journalist & Writer",
                bio = "Storyteller. Loves street photography, old bookstores, and spicy street food.",
                promptQuestion = "Dating me is like...",
                promptAnswer = "A cozy coffee date that accidentally lasts until 2 AM.",
                tags = listOf("Reading", "Traveler", "Foodie")
            ),
            Persona(
                name = "Vikram",
                age = 28,
                city = "Mumbai",
                occupation = "Physiotherapist",
                bio = "Fitness geek, marathon runner, and amateur chef. Let's cook something new this weekend.",
                promptQuestion = "My private dating coach says...",
                promptAnswer = "Our energy levels and active lifestyles are a perfect match.",
                tags = listOf("Outdoorsy", "Fitness", "Pet Parent")
            ),
            Persona(
                name = "Zara",
                age = 25,
                city = "Bangalore",
                occupation = "Product Manager",
                bio = "Introvert with an extroverted job. Loves indie movies, museum tours, and her golden retriever.",
                promptQuestion = "I'm regular at...",
                promptAnswer = "The local dog park every Sunday morning.",
                tags = listOf("Introvert", "Creative", "Pet Parent")
            )
        )
        // Score, explanation and reason codes come from the server item; every profile field comes
        // from the chosen persona.
        val persona = personas[index]
        return EnrichedMatch(
            matchUserId = item.matchUserId,
            score = item.score,
            explanation = item.explanation,
            reasonCodes = item.reasonCodes,
            name = persona.name,
            age = persona.age,
            city = persona.city,
            occupation = persona.occupation,
            bio = persona.bio,
            promptQuestion = persona.promptQuestion,
            promptAnswer = persona.promptAnswer,
            tags = persona.tags
        )
    }

    fun sendChatMessage() {
        // Trimming first means input made only of whitespace sends nothing.
        val text = chatInput.trim()
        if (text.isBlank()) return

        // 1. Append user message to chat log
        val userBubble = ChatMessage(text = text, isUser = true)
        // The user's bubble shows before the request and the input clears at once; the + builds a
        // new list, and that assignment is what triggers recomposition.
        chatMessages = chatMessages + userBubble
        chatInput = ""

        // 2. Typing indicator active
        isCoachTyping = true
        // isLoading is shared with the other calls, so it stays true until the reply or failure
        // arrives.
        isLoading = true

        viewModelScope.launch {
            try {
                // Waits 1.2 seconds before the request is even sent, so every reply takes at least
                // that long.
                delay(1200) // brief typing delay before sending
                val response = api.sendChat(ChatRequest(text))
                if (response.isSuccessful && response.body() != null) {
                    val aiResp = response.body()!!
                    val assistantBubble = ChatMessage(
                        text = aiResp.replyText,
                        isUser = false,
                        summarySegment = aiResp.summarySegment,
                        followUp = aiResp.followUpQuestion
                    )
                    chatMessages = chatMessages + assistantBubble
                    
                    // Refresh matches and insights
                    loadDashboardData()
                } else {
                    // Chat failures go into the conversation as coach bubbles, never into
                    // errorMessage.
                    val errorMsg = response.errorBody()?.string() ?: "Unknown error"
                    val errorBubble = ChatMessage(text = "Sorry, I encountered an issue: $errorMsg", isUser = false)
                    chatMessages = chatMessages + errorBubble
                }
            } catch (e: Exception) {
                val errorBubble = ChatMessage(text = "Connection lost: ${e.localizedMessage}", isUser = false)
                chatMessages = chatMessages + errorBubble
            } finally {
                // Runs on success, failure and exception alike, so the typing indicator never
                // stays on.
                isLoading = false
                isCoachTyping = false
            }
        }
    }

    fun logout() {
        // Nothing resets isLoading if this coroutine is cancelled before its last line.
        isLoading = true
        viewModelScope.launch {
            try {
                // A failed server logout is ignored, so the local sign-out below always goes
                // ahead.
                api.logout()
            } catch (e: Exception) {
                // Ignore
            }
            // Clears session and dashboard state; the onboarding fields, chat input, countdown and
            // update status are left as they are.
            AuthSession.signOut()
            isSignedIn = false
            isOnboarded = false
            chatMessages = emptyList()
            matches = emptyList()
            enrichedMatches = emptyList()
            aiInsights = null
            isOtpRequested = false
            phoneNumber = ""
            otpCode = ""
            isLoading = false
        }
    }

    // ── OTA UPDATES ──────────────────────────────────────────────────────────

    fun checkForUpdates() {
        viewModelScope.launch {
            // The same base URL as the API client is passed, so update checks go to that host.
            updateManager.checkForUpdates(ApiClient.apiBaseUrl)
        }
    }

    fun downloadUpdate(url: String, sha256: String?) {
        viewModelScope.launch {
            // The checksum may be null and is passed on unchanged; any handling is up to
            // UpdateManager.
            updateManager.downloadApk(url, sha256)
        }
    }

    fun installUpdate(file: File) {
        // Called directly, not in a coroutine, so it runs on the caller's thread.
        updateManager.launchInstaller(file)
    }

    fun resetUpdateStatus() {
        // Nothing is set here; updateStatus changes only through the collector started in init.
        updateManager.reset()
    }
}
