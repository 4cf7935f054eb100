/*
 * Entry activity that prepares the stored session and then hands the whole UI to MilnazaroorApp,
 * which picks one screen per frame from MainViewModel's state. AuthSession must be initialised
 * before the view model is first read, because the view model's properties read the session as
 * they initialise. MilnazaroorApp shows the view model's error banner above whichever screen is
 * current, and the screens go in order: sign-in, then onboarding, then the dashboard.
 */
package com.gartarel.milnazaroor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gartarel.milnazaroor.data.AuthSession
import com.gartarel.milnazaroor.theme.MilnazaroorTheme
import com.gartarel.milnazaroor.theme.MzColors
import com.gartarel.milnazaroor.ui.screens.DashboardScreen
import com.gartarel.milnazaroor.ui.screens.MainViewModel
import com.gartarel.milnazaroor.ui.screens.OnboardingScreen
import com.gartarel.milnazaroor.ui.screens.SignInScreen

class MainActivity : ComponentActivity() {
    /**
     * viewModels() is lazy and scoped to this activity, so the view model is built on its first
     * read inside setContent, after AuthSession.init, and the same instance outlives configuration
     * changes.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // MainViewModel reads AuthSession while its properties initialise, so this comes first.
        AuthSession.init(applicationContext)
        super.onCreate(savedInstanceState)
        setContent {
            MilnazaroorTheme {
                MilnazaroorApp(viewModel)
            }
        }
    }
}

/**
 * Picks the screen from the view model's state: sign-in, onboarding, or the dashboard.
 */
@Composable
fun MilnazaroorApp(viewModel: MainViewModel) {
    Surface(modifier = Modifier.fillMaxSize(), color = MzColors.Background) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The banner stays until clearError runs; weight(1f) on the text pushes the Dismiss
            // button to the right edge.
            viewModel.errorMessage?.let { message ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MzColors.SecondaryGlow, RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = message, color = MzColors.TextPrimary, modifier = Modifier.weight(1f))
                    TextButton(onClick = viewModel::clearError) { Text("Dismiss") }
                }
            }
            when {
                // Sign-in is checked first, so isOnboarded only matters for a signed-in user.
                !viewModel.isSignedIn -> SignInScreen(viewModel)
                !viewModel.isOnboarded -> OnboardingScreen(viewModel)
                else -> DashboardScreen(viewModel)
            }
        }
    }
}
