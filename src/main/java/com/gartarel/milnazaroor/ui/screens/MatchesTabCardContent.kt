/*
 * Draws the inside of one match card from an EnrichedMatch. It shows a header row with an avatar,
 * the name, age, occupation and city, and a circular score badge, then a details card, then a
 * wrapping row of reason chips when there are any. The class is itself a card content function, so
 * a caller can pass an instance to a Card's content parameter. The details card and chip row are
 * filled the same way, with MatchCardBody and MatchReasonChips instances built from the same
 * match. Every value comes from the match given at construction, and nothing is stored or changed
 * here.
 */
package com.gartarel.milnazaroor.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gartarel.milnazaroor.data.EnrichedMatch
import com.gartarel.milnazaroor.theme.MzColors

/**
 * Because the class implements the composable ColumnScope extension function type, an instance can
 * stand in for a lambda. The receiver scope arrives as the first parameter of invoke.
 */
class MatchesTabCardContent(private val match: EnrichedMatch) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        // with makes the ColumnScope the receiver again, so the body reads like an ordinary scoped
        // content lambda.
        with(cardScope) {
            // The 20dp padding insets every section from the edge of the outer card.
            Column(modifier = Modifier.padding(20.dp)) {
                // Match Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The avatar and text are grouped in one inner Row, so SpaceBetween pushes
                    // only the score badge to the far end.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StylizedGradientAvatar(
                            name = match.name,
                            modifier = Modifier.size(48.dp),
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        Column {
                            Text(
                                text = "${match.name}, ${match.age}",
                                color = MzColors.TextPrimary,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Black,
                            )
                            // Occupation and city are interpolated as they are, joined by a
                            // bullet, with no check for blank values.
                            Text(
                                text = "${match.occupation} • ${match.city}",
                                color = MzColors.TextSecondary,
                                fontSize = 12.sp,
                            )
                        }
                    }

                    // Score circle
                    Box(
                        modifier = Modifier
                            .size(46.dp)
                            .background(MzColors.Primary.copy(alpha = 0.12f), CircleShape)
                            .border(1.5.dp, MzColors.Primary, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // If the score is fractional, toInt drops the fraction rather than
                        // rounding, so 87.9 shows as "87%". Values are not clamped to 100.
                        Text(
                            text = "${match.score.toInt()}%",
                            color = MzColors.Primary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))

                // Details card
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = MzColors.SurfaceVariant),
                    content = MatchCardBody(match),
                )

                // This gap stays even when there are no reason codes, which leaves 12dp of
                // trailing space.
                Spacer(modifier = Modifier.height(12.dp))

                // Reason codes, shown only when there are any
                if (match.reasonCodes.isNotEmpty()) {
                    // spacedBy sets both arrangements, so chips keep 6dp gaps across a line and
                    // between wrapped lines.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = MatchReasonChips(match))
                }
            }
        }
    }
}
