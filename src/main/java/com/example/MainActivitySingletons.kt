/*
 * Holds the app's Compose UI pieces as lambdas in one object: a navigation graph, a chain of
 * wrappers around it, and many small reusable icon, label and button bodies. The root is
 * appContent, which calls MyApplicationTheme, then rtlContent, then themedSurface, which hosts
 * navHostContent. Each wrapper passes the next lambda down as content, so the theme and the
 * right-to-left direction apply to every screen in the graph. The only outside state read here is
 * CdnsVpnManager.isDarkTheme, collected in appContent. Every other member is a stateless slot that
 * a screen passes to an Icon, Text, card or button.
 */
package com.example

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.presentation.configs.ConfigsScreen
import com.example.presentation.login.LoginScreen
import com.example.presentation.otp.OtpVerificationScreen
import com.example.presentation.profile.ProfileScreen
import com.example.presentation.splash.SplashScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.elegantBg
import com.example.ui.theme.elegantOnPrimary
import com.example.ui.theme.elegantPrimary
import com.example.ui.theme.elegantTextPrimary
import com.example.ui.theme.elegantTextSecondary

/**
 * Each val is created once when the object is first used, so every caller gets the same lambda
 * instance rather than a new one on each recomposition.
 */
object MainActivitySingletons {

    // Navigation graph of the whole app, starting at the splash screen
    val navHostContent: @Composable () -> Unit = {
        val navController = rememberNavController()
        NavHost(navController, "splash") {
            // SplashScreen takes two positional callbacks: the first opens login and the second
            // opens dashboard.
            composable("splash") {
                SplashScreen(
                    {
                        navController.navigate("login") {
                            // Inclusive popping removes the splash entry itself, so back from
                            // login finds nothing below and does not show the splash again.
                            popUpTo("splash") { inclusive = true }
                        }
                    },
                    {
                        // Same removal as the login branch, so the dashboard becomes the bottom
                        // entry.
                        navController.navigate("dashboard") {
                            popUpTo("splash") { inclusive = true }
                        }
                    }
                )
            }
            composable("login") {
                // The entered mobile value becomes a path segment, so "09120000000" produces the
                // route "otp/09120000000", which the otp destination reads back as its "mobile"
                // argument.
                LoginScreen({ mobile: String ->
                    navController.navigate("otp/$mobile")
                })
            }
            // The argument is declared as a string, and the lookup on the next line falls back to
            // "" if the bundle or key is absent, so OtpVerificationScreen always receives a
            // non-null value.
            composable(
                "otp/{mobile}",
                arguments = listOf(navArgument("mobile") { type = NavType.StringType })
            ) { backStackEntry ->
                val mobile = backStackEntry.arguments?.getString("mobile") ?: ""
                // The second argument runs once verification succeeds and is the only path from
                // the otp screen to the dashboard.
                OtpVerificationScreen(mobile, {
                    // Popping the whole graph removes login, the otp entry above it and a
                    // dashboard that login was opened from, so the new dashboard becomes the
                    // bottom of the stack.
                    navController.navigate("dashboard") {
                        popUpTo(navController.graph.id) { inclusive = true }
                    }
                })
            }
            // Profile and login are pushed on top of the dashboard without popping, so back from
            // either returns to it; the otp success path later pops the whole graph, including
            // this dashboard.
            composable("dashboard") {
                CdnsDashboard(
                    { navController.navigate("profile") },
                    { navController.navigate("login") }
                )
            }
            // ProfileScreen takes three positional callbacks: open configs, return to dashboard,
            // and go to login.
            composable("profile") {
                ProfileScreen(
                    { navController.navigate("configs") },
                    {
                        navController.navigate("dashboard") {
                            // With inclusive = false, profile and everything above the nearest
                            // dashboard entry are popped and that dashboard is kept, and then the
                            // new dashboard entry is pushed above it because launchSingleTop is
                            // not set.
                            popUpTo("dashboard") { inclusive = false }
                        }
                    },
                    {
                        navController.navigate("login") {
                            // Inclusive popping removes the dashboard and everything above it.
                            // Because splash was already removed on the way in, login usually ends
                            // up as the only entry.
                            popUpTo("dashboard") { inclusive = true }
                        }
                    }
                )
            }
            composable("configs") {
                // Configs does no forward navigation; popBackStack returns to whichever entry
                // opened it, which is profile in this graph.
                ConfigsScreen({ navController.popBackStack() })
            }
        }
    }

    /**
     * Fills the whole window with the elegantBg colour behind the navigation host, so no screen
     * shows an unpainted area between transitions.
     */
    val themedSurface: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = elegantBg,
            content = navHostContent
        )
    }

    /**
     * Forces right-to-left layout for everything beneath it, whatever the device locale, so Row
     * children start at the right edge and start/end padding is mirrored.
     */
    val rtlContent: @Composable () -> Unit = {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = themedSurface)
    }

    /**
     * collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. Each new
     * emission from the flow recomposes the theme with the new dark or light choice.
     */
    val appContent: @Composable () -> Unit = {
        val isDarkTheme by CdnsVpnManager.isDarkTheme.collectAsStateWithLifecycle()
        MyApplicationTheme(isDarkTheme) {
            // Called inside the theme block, so the colours and typography of MyApplicationTheme
            // reach the surface and every destination.
            rtlContent()
        }
    }

    /**
     * The five tab icon and label pairs from here through reportTabLabel share one pattern: a
     * default-size Icon with its own content description, and a 10sp bold Text label.
     */
    val homeTabIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Home, contentDescription = "\u0627\u06cc\u0645\u0646\u06cc")
    }

    val homeTabLabel: @Composable () -> Unit = {
        Text("\u0627\u062a\u0635\u0627\u0644", fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }

    val serversTabIcon: @Composable () -> Unit = {
        Icon(Icons.Default.List, contentDescription = "\u062f\u06cc\u062a\u0627\u0628\u06cc\u0633")
    }

    val serversTabLabel: @Composable () -> Unit = {
        Text("\u0633\u0631\u0648\u0631\u0647\u0627", fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }

    val v2rayTabIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Star, contentDescription = "\u0648\u06cc\u200c\u062a\u0648\u0631\u06cc")
    }

    val v2rayTabLabel: @Composable () -> Unit = {
        Text("\u0648\u06cc\u200c\u062a\u0648\u0631\u06cc VPS", fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }

    val supportTabIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Email, contentDescription = "\u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc")
    }

    val supportTabLabel: @Composable () -> Unit = {
        Text(
            "\u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0622\u0646\u0644\u0627\u06cc\u0646",
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }

    val reportTabIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Info, contentDescription = "\u0645\u062a\u0631\u06cc\u06a9\u200c\u0647\u0627")
    }

    val reportTabLabel: @Composable () -> Unit = {
        Text("\u06af\u0632\u0627\u0631\u0634 \u0632\u0646\u062f\u0647", fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The receiver is ColumnScope, so this is meant for a Column-scoped slot such as a card body.
     * The emoji glyph is followed by a 12dp gap and a weighted text column.
     */
    val batteryOptimizationCardContent: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The glyph is written as a UTF-16 surrogate pair escape, and the 24sp size sets the
            // height of the row's leading element.
            Text("\ud83d\udd0b", fontSize = 24.sp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the glyph and spacer, so
            // long messages wrap instead of pushing past the card edge.
            Column(Modifier.weight(1f)) {
                Text(
                    "\u0628\u0647\u06cc\u0646\u0647\u200c\u0633\u0627\u0632\u06cc \u0628\u0627\u062a\u0631\u06cc \u0645\u0627\u0646\u0639 \u0641\u0639\u0627\u0644\u06cc\u062a \u0645\u062f\u0627\u0648\u0645 \u0627\u0633\u062a",
                    color = elegantTextPrimary,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold
                )
                // A 2dp gap separates the bold 12.5sp title from the 10.5sp body text below it.
                Spacer(Modifier.height(2.dp))
                Text(
                    "\u062c\u0647\u062a \u0645\u062f\u0627\u0648\u0645\u062a \u06a9\u0627\u0631\u06a9\u0631\u062f \u0628\u0631\u0646\u0627\u0645\u0647 \u062f\u0631 \u0632\u0645\u0627\u0646 \u062e\u0627\u0645\u0648\u0634\u06cc \u0635\u0641\u062d\u0647 (\u062e\u0648\u0627\u0628 \u062a\u0644\u0641\u0646 \u0647\u0645\u0631\u0627\u0647)\u060c \u0627\u06cc\u0646\u062c\u0627 \u0631\u0627 \u0641\u0634\u0627\u0631 \u062f\u0647\u06cc\u062f.",
                    color = elegantTextSecondary,
                    fontSize = 10.5.sp,
                    lineHeight = 14.sp
                )
            }
        }
    }

    /**
     * Although the receiver is RowScope, the content nests its own Row, so the centring here
     * applies only to the 16dp lock icon, the 6dp gap and the label.
     */
    val dohButtonContent: @Composable RowScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Lock, contentDescription = "DOH", modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text(
                "DOH \u0631\u0645\u0632\u0646\u06af\u0627\u0631\u06cc \u0627\u0645\u0646",
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * Mirrors dohButtonContent with a refresh icon, so the two button bodies have the same size
     * and spacing when placed side by side.
     */
    val standardDnsButtonContent: @Composable RowScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Refresh, contentDescription = "Standard", modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text(
                "\u062f\u06cc\u200c\u0627\u0646\u200c\u0627\u0633 \u0627\u0633\u062a\u0627\u0646\u062f\u0627\u0631\u062f",
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * The 18dp star uses the same hex tint as refreshIcon and speedTestButtonContent, while the
     * message text is weighted so it wraps within the card width.
     */
    val v2rayModeCardContent: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Star,
                contentDescription = "v2ray mode key",
                modifier = Modifier.size(18.dp),
                tint = Color(0xFFE5A93B)
            )
            Spacer(Modifier.width(10.dp))
            Text(
                "\u0634\u0645\u0627 \u062f\u0631 \u062d\u0627\u0644\u062a \u067e\u0631\u0648\u06a9\u0633\u06cc \u0633\u0631\u0627\u0633\u0631\u06cc V2Ray \u0647\u0633\u062a\u06cc\u062f. \u062a\u0645\u0627\u0645\u06cc \u062a\u0631\u0627\u0641\u06cc\u06a9 \u0628\u0647 \u0639\u0644\u0627\u0648\u0647 \u062f\u06cc\u200c\u0627\u0646\u200c\u0627\u0633 \u0627\u0632 \u0627\u06cc\u0646 \u06a9\u0627\u0646\u0627\u0644 \u0631\u062f \u0645\u06cc\u200c\u0634\u0648\u062f.",
                modifier = Modifier.weight(1f),
                color = elegantTextSecondary,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
        }
    }

    /**
     * Top alignment, together with the 2dp top padding on the glyph, lines the glyph up with the
     * first line of the multi-line justified text instead of centring it against the whole
     * paragraph.
     */
    val pricingNoticeCardContent: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Text("\ud83d\udca1", modifier = Modifier.padding(top = 2.dp), fontSize = 16.sp)
            Spacer(Modifier.width(8.dp))
            // TextAlign.Justify spreads each full line across the available width, and the 17sp
            // line height keeps the 10.5sp text readable over many lines.
            Text(
                "\u06a9\u0627\u0631\u0628\u0631 \u06af\u0631\u0627\u0645\u06cc\u060c \u062a\u0648\u062c\u0647 \u062f\u0627\u0634\u062a\u0647 \u0628\u0627\u0634\u06cc\u062f \u06a9\u0647 \u0627\u0628\u0632\u0627\u0631\u0647\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u0648 \u062a\u063a\u06cc\u06cc\u0631 DNS \u06a9\u0627\u0645\u0644\u0627\u064b \u0628\u0631\u0627\u06cc \u0639\u0645\u0648\u0645 \u06a9\u0627\u0631\u0628\u0631\u0627\u0646 \u0631\u0627\u06cc\u06af\u0627\u0646 \u0627\u0633\u062a. \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0634\u0628\u06a9\u0647 \u0631\u0645\u0632\u0646\u06af\u0627\u0631\u06cc \u0634\u062f\u0647 V2Ray \u0648 \u0633\u0631\u0648\u0631\u0647\u0627\u06cc VPS \u0628\u0647 \u062f\u0644\u06cc\u0644 \u062a\u062d\u0645\u06cc\u0644 \u0647\u0632\u06cc\u0646\u0647\u200c\u0647\u0627\u06cc \u067e\u0647\u0646\u0627\u06cc \u0628\u0627\u0646\u062f \u0646\u06cc\u0627\u0632\u0645\u0646\u062f \u062e\u0631\u06cc\u062f \u0627\u0634\u062a\u0631\u0627\u06a9 \u0637\u0644\u0627\u06cc\u06cc \u0645\u06cc\u200c\u0628\u0627\u0634\u062f. \u0628\u0627 \u0627\u06cc\u0646 \u062d\u0627\u0644\u060c \u062c\u0647\u062a \u0631\u0641\u0627\u0647 \u062d\u0627\u0644 \u0634\u0645\u0627\u060c \u0627\u0645\u06a9\u0627\u0646 \u0648\u0627\u0631\u062f\u0633\u0627\u0632\u06cc \u06a9\u0627\u0646\u0641\u06cc\u06af\u200c\u0647\u0627\u06cc \u0634\u062e\u0635\u06cc \u0648 \u0631\u0627\u06cc\u06af\u0627\u0646 \u0646\u06cc\u0632 \u0645\u062d\u06cc\u0627 \u06af\u0631\u062f\u06cc\u062f\u0647 \u0627\u0633\u062a.",
                color = elegantTextSecondary,
                fontSize = 10.5.sp,
                textAlign = TextAlign.Justify,
                lineHeight = 17.sp
            )
        }
    }

    /**
     * Half-alpha copy of the secondary text colour, so the list of accepted link schemes reads as
     * a hint rather than entered text.
     */
    val configSchemesPlaceholder: @Composable () -> Unit = {
        Text(
            "vless:// , vmess:// , trojan://",
            color = elegantTextSecondary.copy(alpha = 0.5f),
            fontSize = 11.sp
        )
    }

    /**
     * Tinted with elegantPrimary at 18dp, the same size as refreshIcon and deleteConfigIcon, so
     * trailing icons in a row line up.
     */
    val pasteConfigIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Edit,
            contentDescription = "\u067e\u06cc\u0633\u062a \u06a9\u0631\u062f\u0646",
            modifier = Modifier.size(18.dp),
            tint = elegantPrimary
        )
    }

    /**
     * Text only, coloured with elegantOnPrimary rather than the theme's default content colour for
     * buttons.
     */
    val addConfigButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "\u0627\u0641\u0632\u0648\u062f\u0646",
            color = elegantOnPrimary,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold
        )
    }

    val refreshIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = "\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc",
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFE5A93B)
        )
    }

    /**
     * Emits directly into the caller's Row, unlike the DNS button bodies, and hard-codes the same
     * dark colour on both icon and text so neither follows the theme.
     */
    val loginPromptButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Star,
            contentDescription = "Star",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFF111111)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "\u0648\u0631\u0648\u062f \u0628\u0627 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 / \u06a9\u062f \u0627\u062e\u062a\u0635\u0627\u0635\u06cc",
            color = Color(0xFF111111),
            fontSize = 11.sp,
            fontWeight = FontWeight.Black
        )
    }

    /**
     * Shares its base colour with clearLogsIcon but at 80% alpha, which makes the per-config
     * delete look lighter than the clear-all action.
     */
    val deleteConfigIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "\u062d\u0630\u0641 \u06a9\u0627\u0646\u0641\u06cc\u06af",
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFFF6B6B).copy(alpha = 0.8f)
        )
    }

    /**
     * ping and speed-test bodies use 12dp icons, 3dp gaps and 9.5sp text, which keeps the two
     * compact buttons small enough to sit together.
     */
    val pingButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = "Ping",
            modifier = Modifier.size(12.dp),
            tint = elegantPrimary
        )
        Spacer(Modifier.width(3.dp))
        Text("\u0628\u0631\u0631\u0633\u06cc \u062a\u0623\u062e\u06cc\u0631", fontSize = 9.5.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The icon tint matches refreshIcon and the v2ray card star, which sets this action apart from
     * the ping button, whose icon uses elegantPrimary.
     */
    val speedTestButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Info,
            contentDescription = "Speed",
            modifier = Modifier.size(12.dp),
            tint = Color(0xFFE5A93B)
        )
        Spacer(Modifier.width(3.dp))
        Text("\u062a\u0633\u062a \u0633\u0631\u0639\u062a", fontSize = 9.5.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The 8dp gap is wider than the 6dp used in the smaller button bodies, matching the larger
     * 11.5sp label.
     */
    val copyConfigButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Share, contentDescription = "Copy", modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            "\u06a9\u067e\u06cc \u067e\u06cc\u06a9\u0631\u0628\u0646\u062f\u06cc (Copy Config)",
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * shareButtonContent and sendToClientButtonContent share the same 10.5sp bold text style so
     * paired buttons match.
     */
    val shareButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "\u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc",
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold
        )
    }

    val sendToClientButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "\u0627\u0631\u0633\u0627\u0644 \u0628\u0647 \u06a9\u0644\u0627\u06cc\u0646\u062a",
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Uses the secondary text colour with no bold weight, which keeps this dismiss action visually
     * quieter than the primary buttons.
     */
    val closeGuideButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "\u0628\u0633\u062a\u0646 \u067e\u0646\u062c\u0631\u0647 \u0631\u0627\u0647\u0646\u0645\u0627",
            color = elegantTextSecondary,
            fontSize = 11.sp
        )
    }

    /**
     * The label and placeholder slots from here to secondaryDnsPlaceholder use the text field's
     * default font size. The custom variants further down set 11sp explicitly.
     */
    val primaryDnsLabel: @Composable () -> Unit = {
        Text("\u062f\u06cc\u200c\u0627\u0646\u200c\u0627\u0633 \u0627\u0648\u0644\u06cc\u0647 (Primary IP)")
    }

    val primaryDnsPlaceholder: @Composable () -> Unit = {
        Text("\u0645\u062b\u0644\u0627: 1.1.1.1")
    }

    val secondaryDnsLabel: @Composable () -> Unit = {
        Text("\u062f\u06cc\u200c\u0627\u0646\u200c\u0627\u0633 \u062b\u0627\u0646\u0648\u06cc\u0647 (Secondary IP)")
    }

    val secondaryDnsPlaceholder: @Composable () -> Unit = {
        Text("\u0645\u062b\u0644\u0627: 8.8.8.8")
    }

    val applyServerButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "\u062b\u0628\u062a \u0648 \u0627\u0639\u0645\u0627\u0644 \u0628\u0647 \u0639\u0646\u0648\u0627\u0646 \u0633\u0631\u0648\u0631 \u0641\u0639\u0627\u0644",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * No size modifier is set, so the icon uses the default Icon size, which is larger than the
     * 18dp delete icon used per config.
     */
    val clearLogsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "\u062d\u0630\u0641 \u06af\u0632\u0627\u0631\u0634\u0627\u062a",
            tint = Color(0xFFFF6B6B)
        )
    }

    /**
     * The secondary text tint keeps the close action visually quieter than the destructive icons
     * above it.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "\u0628\u0633\u062a\u0646",
            tint = elegantTextSecondary
        )
    }

    /**
     * The mobile and otp label and placeholder slots are used by the login and verification text
     * fields. The placeholders show only hint text and never fill a value.
     */
    val mobileNumberLabel: @Composable () -> Unit = {
        Text("\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u0647\u0645\u0631\u0627\u0647")
    }

    val mobileNumberPlaceholder: @Composable () -> Unit = {
        Text("\u0645\u062b\u0627\u0644: 09123456789")
    }

    val otpCodeLabel: @Composable () -> Unit = {
        Text("\u06a9\u062f \u062a\u0627\u06cc\u06cc\u062f \u06f5 \u0631\u0642\u0645\u06cc \u0627\u0631\u0633\u0627\u0644\u200c\u0634\u062f\u0647")
    }

    val otpCodePlaceholder: @Composable () -> Unit = {
        Text("\u0645\u062b\u0644\u0627: 12345")
    }

    /**
     * Color.White is fixed rather than taken from the theme, so this label stays white whether
     * isDarkTheme is true or false.
     */
    val logoutButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "\u062e\u0631\u0648\u062c \u0627\u0632 \u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0628\u0631\u06cc",
            color = Color.White,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Same texts as primaryDnsLabel and its siblings, but set at 11sp for a smaller form, so
     * changing one set does not change the other.
     */
    val customPrimaryDnsLabel: @Composable () -> Unit = {
        Text("\u062f\u06cc\u200c\u0627\u0646\u200c\u0627\u0633 \u0627\u0648\u0644\u06cc\u0647 (Primary IP)", fontSize = 11.sp)
    }

    val customPrimaryDnsPlaceholder: @Composable () -> Unit = {
        Text("\u0645\u062b\u0644\u0627: 1.1.1.1", fontSize = 11.sp)
    }

    val customSecondaryDnsLabel: @Composable () -> Unit = {
        Text("\u062f\u06cc\u200c\u0627\u0646\u200c\u0627\u0633 \u062b\u0627\u0646\u0648\u06cc\u0647 (Secondary IP)", fontSize = 11.sp)
    }

    val customSecondaryDnsPlaceholder: @Composable () -> Unit = {
        Text("\u0645\u062b\u0644\u0627: 1.0.0.1", fontSize = 11.sp)
    }

    /**
     * A 11.5sp bold label, the same style as the copy-config button body.
     */
    val saveRecordSettingsButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "\u062b\u0628\u062a \u0648 \u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc \u062a\u0646\u0638\u06cc\u0645 \u0631\u06a9\u0648\u0631\u062f\u06cc",
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
