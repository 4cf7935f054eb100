/*
 * Profile form shown after sign-in and before the dashboard. Every field reads and writes
 * MainViewModel's onboarding properties directly, and Save hands them to submitOnboarding, which
 * checks them itself; an age under 18 is refused there. The column scrolls because the form can be
 * taller than the screen, which is why the UI test scrolls to the chips and the Save button.
 */
package com.gartarel.milnazaroor.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.gartarel.milnazaroor.theme.MzColors

/** The interest tags that the match personas use. */
private val interestTags = listOf(
    "Creative", "Coffee Lover", "Fitness", "Gaming", "Tech Enthusiast", "Music Nerd",
    "Reading", "Traveler", "Foodie", "Outdoorsy", "Pet Parent", "Introvert",
)

@Composable
fun OnboardingScreen(viewModel: MainViewModel) {
    Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Your profile", style = MaterialTheme.typography.titleLarge, color = MzColors.Primary)
        FormField("First name", viewModel.onboardingFirstName, { viewModel.onboardingFirstName = it })
        // Age stays a string here; the number keyboard only suggests digits, and validation
        // happens in submitOnboarding.
        FormField("Age", viewModel.onboardingAge, { viewModel.onboardingAge = it }, KeyboardType.Number)
        FormField("City", viewModel.onboardingCity, { viewModel.onboardingCity = it })
        FormField("Bio", viewModel.onboardingBio, { viewModel.onboardingBio = it }, singleLine = false)
        Text(
            "Distance: ${viewModel.onboardingMinDistance.toInt()} to ${viewModel.onboardingMaxDistance.toInt()} km",
            color = MzColors.TextSecondary,
        )
        // The slider keeps both ends within 1 to 200 km and writes them back on every move; the
        // label above truncates, so 12.7 reads as 12.
        RangeSlider(
            value = viewModel.onboardingMinDistance..viewModel.onboardingMaxDistance,
            onValueChange = { range ->
                viewModel.onboardingMinDistance = range.start
                viewModel.onboardingMaxDistance = range.endInclusive
            },
            valueRange = 1f..200f,
        )
        Text("Interests", color = MzColors.TextSecondary)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            interestTags.forEach { tag ->
                val selected = tag in viewModel.onboardingTags.value
                // A click assigns a new set (tags - tag or tags + tag) instead of changing the old
                // one, so the holder sees a new value. Adding a tag that is already present or
                // removing one that is absent leaves the set unchanged.
                FilterChip(
                    selected = selected,
                    onClick = {
                        val tags = viewModel.onboardingTags.value
                        viewModel.onboardingTags.value = if (selected) tags - tag else tags + tag
                    },
                    label = { Text(tag) },
                )
            }
        }
        Button(onClick = viewModel::submitOnboarding, enabled = !viewModel.isLoading, modifier = Modifier.fillMaxWidth()) {
            Text("Save")
        }
    }
}
