/*
 * Signed-in dashboard: a greeting row with update-check and sign-out actions, the update panel,
 * and three tabs whose content reads MainViewModel state. Every control either calls a view-model
 * method or writes one of its properties, and the composables recompose as those properties
 * change. The selected tab lives here, not in the view model. The tab content gets a Column scope
 * so the chat list can take the remaining height. Controls that start network work are disabled
 * while isLoading is true.
 */
package com.gartarel.milnazaroor.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gartarel.milnazaroor.core.update.UpdateStatus
import com.gartarel.milnazaroor.theme.MzColors

/**
 * Tabs Coach, Matches and Insights, with the update panel and the actions above them.
 */
@Composable
fun ColumnScope.DashboardScreen(viewModel: MainViewModel) {
    // rememberSaveable keeps the selected tab across activity recreation; 0 is Coach, 1 Matches
    // and 2 Insights, matching the order of the titles below.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "Hi ${viewModel.onboardingFirstName}",
            style = MaterialTheme.typography.titleLarge,
            color = MzColors.Primary,
            modifier = Modifier.weight(1f),
        )
        // Both header actions are disabled while any view-model call is loading, so a second check
        // or sign-out cannot be started from here alongside it.
        TextButton(onClick = viewModel::checkForUpdates, enabled = !viewModel.isLoading) { Text("Check for updates") }
        TextButton(onClick = viewModel::logout, enabled = !viewModel.isLoading) { Text("Sign out") }
    }
    UpdatePanel(viewModel)
    TabRow(selectedTabIndex = tab, containerColor = MzColors.Surface) {
        listOf("Coach", "Matches", "Insights").forEachIndexed { index, title ->
            Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title) })
        }
    }
    // weight(1f) gives the tab content all the height left under the header, the panel and the tab
    // row; CoachTab relies on this scope to split that height between its list and its input row.
    Column(modifier = Modifier.weight(1f)) {
        when (tab) {
            0 -> CoachTab(viewModel)
            1 -> MatchesTab(viewModel)
            else -> InsightsTab(viewModel)
        }
    }
}

@Composable
private fun ColumnScope.CoachTab(viewModel: MainViewModel) {
    // The list takes the remaining height so the typing line and the input row stay pinned at the
    // bottom.
    LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(viewModel.chatMessages) { message ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (message.isUser) Arrangement.End else Arrangement.Start) {
                // Bubbles take 80 percent of the row's width and are pushed to the end for the
                // user's messages and to the start for the coach's.
                Column(
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .background(if (message.isUser) MzColors.PrimaryGlow else MzColors.SurfaceVariant, RoundedCornerShape(12.dp))
                        .padding(10.dp),
                ) {
                    Text(message.text, color = MzColors.TextPrimary)
                    // The summary and follow-up lines show only when the message carries them.
                    message.summarySegment?.let { Text("Summary: $it", color = MzColors.TextSecondary) }
                    message.followUp?.let { Text(it, color = MzColors.Primary) }
                }
            }
        }
    }
    if (viewModel.isCoachTyping) {
        Text("Coach is typing…", color = MzColors.TextMuted)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = viewModel.chatInput,
            onValueChange = { viewModel.chatInput = it },
            label = { Text("Message your coach") },
            modifier = Modifier.weight(1f),
        )
        // Blank input is not checked here; sendChatMessage ignores whitespace-only text, as the
        // view-model tests show.
        Button(onClick = viewModel::sendChatMessage, enabled = !viewModel.isLoading, modifier = Modifier.padding(start = 8.dp)) {
            Text("Send")
        }
    }
}

@Composable
private fun MatchesTab(viewModel: MainViewModel) {
    // The empty check comes first so the placeholder shows instead of an empty list, and the
    // return skips the list entirely.
    if (viewModel.enrichedMatches.isEmpty()) {
        Text("No matches yet", color = MzColors.TextSecondary, modifier = Modifier.padding(top = 12.dp))
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(top = 12.dp)) {
        items(viewModel.enrichedMatches) { match ->
            // The class's own invoke is called, since the Compose plugin gives it no generic
            // Function3 bridge to be passed as content itself.
            Card(colors = CardDefaults.cardColors(containerColor = MzColors.Surface)) {
                MatchesTabCardContent(match)(this)
            }
        }
    }
}

@Composable
private fun InsightsTab(viewModel: MainViewModel) {
    val insight = viewModel.aiInsights
    if (insight == null) {
        Text("No insights yet", color = MzColors.TextSecondary, modifier = Modifier.padding(top = 12.dp))
        return
    }
    // Each row pairs a label with text or null. Empty lists and a blank summary become null, so no
    // lifestyle tags hides that row, while ["Fitness", "Creative"] shows "Fitness, Creative".
    // Source signals are shown one per line.
    val rows = listOf(
        "Attachment style" to insight.attachmentStyle,
        "Affection level" to insight.affectionLevel?.toString(),
        "Fantasy intensity" to insight.fantasyIntensity?.toString(),
        "Love language" to insight.loveLanguage,
        "Bonding style" to insight.bondingStyle,
        "Aesthetic preferences" to insight.aestheticPreferences.joinToString().ifEmpty { null },
        "Lifestyle tags" to insight.lifestyleTags.joinToString().ifEmpty { null },
        "Insecurity score" to insight.insecurityScore?.toString(),
        "Source signals" to insight.sourceSignals.joinToString("\n").ifEmpty { null },
        "Summary" to insight.summaryText.ifBlank { null },
    )
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 12.dp)) {
        items(rows.filter { it.second != null }) { (label, value) ->
            Column {
                Text(label, color = MzColors.TextSecondary, style = MaterialTheme.typography.labelSmall)
                // The filter above kept only rows with a value, so this !! cannot throw.
                Text(value!!, color = MzColors.TextPrimary)
            }
        }
    }
}

/**
 * The update flow as updateStatus changes; nothing while it is Idle.
 */
@Composable
private fun UpdatePanel(viewModel: MainViewModel) {
    val status = viewModel.updateStatus
    // Nothing is drawn while Idle; the Idle branch below exists only to make the when exhaustive.
    if (status == UpdateStatus.Idle) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MzColors.SurfaceVariant, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The text follows the update states in order: check, offer, download, verify, install.
        // Failures are shown in the error colour.
        when (status) {
            UpdateStatus.Idle -> {}
            UpdateStatus.Checking -> Text("Checking for updates…", color = MzColors.TextSecondary)
            UpdateStatus.UpToDate -> Text("You're on the latest version", color = MzColors.Success)
            is UpdateStatus.CheckFailed -> Text(status.message, color = MzColors.Error)
            is UpdateStatus.UpdateAvailable -> {
                Text("Version ${status.versionName} is available", color = MzColors.TextPrimary)
                Text(status.notes, color = MzColors.TextSecondary)
                if (status.required) Text("This update is required", color = MzColors.Secondary)
                // The download needs the URL and checksum from this status; installUpdate later
                // takes the file carried by ReadyToInstall.
                Button(onClick = { viewModel.downloadUpdate(status.url, status.sha256) }) { Text("Download") }
            }
            is UpdateStatus.Downloading -> {
                Text("Downloading… ${status.progress}%", color = MzColors.TextSecondary)
                // progress is a percentage, so 45 becomes 0.45 of the bar.
                LinearProgressIndicator(progress = { status.progress / 100f }, modifier = Modifier.fillMaxWidth())
            }
            is UpdateStatus.DownloadComplete -> Text("Download complete", color = MzColors.TextSecondary)
            UpdateStatus.Verifying -> Text("Verifying…", color = MzColors.TextSecondary)
            is UpdateStatus.ReadyToInstall -> {
                Text("Update ready to install", color = MzColors.Success)
                Button(onClick = { viewModel.installUpdate(status.file) }) { Text("Install") }
            }
            is UpdateStatus.Failed -> Text(status.message, color = MzColors.Error)
        }
        // Dismiss is offered in every state, including mid-download.
        TextButton(onClick = viewModel::resetUpdateStatus) { Text("Dismiss") }
    }
}
