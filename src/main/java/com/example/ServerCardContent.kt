/*
 * Draws a clickable card for one CdnsServer, showing its emoji icon, names, an optional badge, a
 * colour-coded latency pill and the outcomes of a UDP test and a DoH test. ServerCard supplies the
 * card shape, the click handler and the selection border, and hands the inner layout to the
 * private ServerCardContent. The ping and the two test flags are nullable, and null means no
 * measurement yet, which is shown as a muted placeholder instead of a colour. The file keeps no
 * state of its own: every visual choice is recomputed from the parameters on each recomposition.
 */
package com.example

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.elegantBorder
import com.example.ui.theme.elegantGreyIconBg
import com.example.ui.theme.elegantNavBar
import com.example.ui.theme.elegantPrimary
import com.example.ui.theme.elegantTextPrimary
import com.example.ui.theme.elegantTextSecondary

/**
 * Builds the inner layout in two bands: a header row with icon, names and latency, then a strip
 * with the two protocol results. It is an extension on ColumnScope, so it can only be called where
 * that receiver exists, such as inside a Card's content lambda.
 */
@Composable
private fun ColumnScope.ServerCardContent(srv: CdnsServer, elegantPrimaryColor: Color, srvPing: Long?, srvStdOk: Boolean?, srvDohOk: Boolean?) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A fixed 46dp circle keeps every card's names at the same indent, whatever width the
            // emoji glyph has.
            Box(
                modifier = Modifier.size(46.dp)
                    .background(elegantGreyIconBg, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(text = srv.iconEmoji, fontSize = 22.sp)
            }
            Spacer(modifier = Modifier.width(12.dp))
            // Weight 1f gives this column all the width the icon and pill leave free, which pushes
            // the latency pill to the row's far edge.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = srv.nameFa, color = elegantTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // The spacer sits inside the condition, so servers without the badge get no
                    // stray gap after the name.
                    if (srv.isSanctionBypassing) {
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = "تحریم\u200cشکن",
                            modifier = Modifier
                                .background(elegantGreyIconBg, RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = elegantPrimaryColor,
                            fontSize = 8.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(modifier = Modifier.height(2.dp))
                Text(text = srv.providerFa, color = elegantTextSecondary, fontSize = 11.sp)
            }
            // Latency pill
            Box(
                modifier = Modifier.background(elegantNavBar, RoundedCornerShape(8.dp))
                    .border(1.dp, elegantBorder.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // A measured ping of 42 renders as "42 ms"; a missing one renders as three dashes.
                val pingText = if (srvPing != null) "$srvPing ms" else "---"
                // Null is tested first, so the later comparisons work on a smart-cast Long. Ranges
                // are half-open: 94 is green, 95 and 189 are yellow, and 190 or more is red.
                val pingColor = when {
                    srvPing == null -> elegantTextSecondary
                    srvPing < 95 -> Color(0xFF38EF7D) // green
                    srvPing < 190 -> Color(0xFFFFC107) // yellow
                    else -> Color(0xFFFF6B6B) // red
                }
                Text(text = pingText, color = pingColor, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Separates the header from the status strip so the two bands read as distinct groups.
        Spacer(modifier = Modifier.height(8.dp))

        // Sub-row showing the UDP / DoH test results
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(elegantNavBar.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Standard UDP request status
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("UDP استاندارد: ", color = elegantTextSecondary, fontSize = 9.5.sp)
                // Three outcomes for a Boolean?: true and false each get an icon plus a coloured
                // label, and the else branch covers null, meaning the test has not run.
                when (srvStdOk) {
                    true -> {
                        Icon(Icons.Default.Check, contentDescription = "OK", modifier = Modifier.size(13.dp), tint = Color(0xFF38EF7D))
                        Spacer(modifier = Modifier.width(2.dp))
                        Text("سالم", color = Color(0xFF38EF7D), fontSize = 9.5.sp, fontWeight = FontWeight.Bold)
                    }
                    false -> {
                        Icon(Icons.Default.Close, contentDescription = "Blocked", modifier = Modifier.size(13.dp), tint = Color(0xFFFF6B6B))
                        Spacer(modifier = Modifier.width(2.dp))
                        Text("محدود", color = Color(0xFFFF6B6B), fontSize = 9.5.sp)
                    }
                    else -> Text("بدون تست", color = elegantTextSecondary.copy(alpha = 0.4f), fontSize = 9.5.sp)
                }
            }

            // DoH secured request status
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("DoH امن: ", color = elegantTextSecondary, fontSize = 9.5.sp)
                // A server with a null or empty dohUrl always shows the unsupported label,
                // whatever srvDohOk holds, so a DoH result is displayed only when there is an
                // endpoint to test.
                if (srv.dohUrl.isNullOrEmpty()) {
                    Text("فاقد پشتیبانی", color = elegantTextSecondary.copy(alpha = 0.4f), fontSize = 9.5.sp)
                } else {
                    // Same three-way mapping as the UDP status, with its own labels, and "Filter"
                    // as the accessibility text for the failure icon.
                    when (srvDohOk) {
                        true -> {
                            Icon(Icons.Default.Check, contentDescription = "OK", modifier = Modifier.size(13.dp), tint = Color(0xFF38EF7D))
                            Spacer(modifier = Modifier.width(2.dp))
                            Text("روان", color = Color(0xFF38EF7D), fontSize = 9.5.sp, fontWeight = FontWeight.Bold)
                        }
                        false -> {
                            Icon(Icons.Default.Close, contentDescription = "Filter", modifier = Modifier.size(13.dp), tint = Color(0xFFFF6B6B))
                            Spacer(modifier = Modifier.width(2.dp))
                            Text("اختلال", color = Color(0xFFFF6B6B), fontSize = 9.5.sp)
                        }
                        else -> Text("بدون تست", color = elegantTextSecondary.copy(alpha = 0.4f), fontSize = 9.5.sp)
                    }
                }
            }
        }
    }
}

/** One server's card: a click selects it; the selected one has the primary colour's border. */
@Composable
fun ServerCard(srv: CdnsServer, isSelected: Boolean, srvPing: Long?, srvStdOk: Boolean?, srvDohOk: Boolean?, onClick: () -> Unit) {
    // Using Card's onClick overload makes the whole surface one tap target, and the selected
    // semantics property lets accessibility services announce which card is chosen.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().semantics { selected = isSelected },
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = elegantNavBar.copy(alpha = 0.6f)),
        border = BorderStroke(if (isSelected) 2.dp else 1.dp, if (isSelected) elegantPrimary else elegantBorder.copy(alpha = 0.2f))
    ) {
        // The theme's elegantPrimary is passed in as the badge text colour, and Card's content
        // lambda provides the ColumnScope receiver this call needs.
        ServerCardContent(srv, elegantPrimary, srvPing, srvStdOk, srvDohOk)
    }
}
