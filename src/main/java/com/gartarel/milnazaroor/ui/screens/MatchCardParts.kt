/*
 * Building blocks for a match card: a round avatar showing a name's initial, and two content
 * lambdas. One fills the card's column with bio, prompt and tags; the other fills a row with
 * reason-code chips. The lambdas are typed with ColumnScope and FlowRowScope receivers, so the
 * caller must invoke them inside that layout, and they read the match only when composed. Tags are
 * joined with " • ". Each chip's background is drawn before its padding with a 50 percent corner
 * shape, which makes the chips pill-shaped.
 */
package com.gartarel.milnazaroor.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gartarel.milnazaroor.data.EnrichedMatch
import com.gartarel.milnazaroor.theme.MzColors

/**
 * A round avatar filled with a gradient of the theme's two accents, showing the name's initial.
 */
@Composable
fun StylizedGradientAvatar(name: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so its size sets the circle; the Box itself adds only the
    // gradient and the centring.
    Box(
        modifier = modifier.background(Brush.linearGradient(listOf(MzColors.Primary, MzColors.Secondary)), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // take(1) yields an empty string for an empty name, so the circle then shows no letter.
        Text(
            text = name.take(1).uppercase(),
            color = MzColors.Background,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
        )
    }
}

/**
 * Content of the details card: the match's bio, its prompt and answer, and its tags. Returned as a
 * lambda, because MatchesTabCardContent passes it as the Card's content.
 */
fun MatchCardBody(match: EnrichedMatch): @Composable ColumnScope.() -> Unit = {
    Text(text = match.bio, color = MzColors.TextPrimary, fontSize = 13.sp, modifier = Modifier.padding(12.dp))
    Text(
        text = match.promptQuestion,
        color = MzColors.TextSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 12.dp),
    )
    Text(text = match.promptAnswer, color = MzColors.TextPrimary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp))
    Text(
        text = match.tags.joinToString(" • "),
        color = MzColors.Primary,
        fontSize = 12.sp,
        modifier = Modifier.padding(12.dp),
    )
}

/**
 * One small chip per reason code, passed by MatchesTabCardContent as a FlowRow's content.
 */
fun MatchReasonChips(match: EnrichedMatch): @Composable FlowRowScope.() -> Unit = {
    match.reasonCodes.forEach { code ->
        Text(
            text = code,
            color = MzColors.TextPrimary,
            fontSize = 11.sp,
            modifier = Modifier
                .background(MzColors.SecondaryGlow, RoundedCornerShape(50))
                .padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}
