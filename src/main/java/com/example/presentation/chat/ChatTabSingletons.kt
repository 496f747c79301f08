/*
 * Holds fixed composable lambdas for the chat tab: a refresh icon, a login button label, a message
 * placeholder and a send icon. Because they are vals on an object, each lambda is created once,
 * and every caller that reads one gets the same instance on each recomposition.
 */
package com.example.presentation.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.elegantPrimary

object ChatTabSingletons {
    /**
     * Drawn at 18dp and tinted elegantPrimary, whatever colour the surrounding content uses.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "بروزرسانی چت",
            modifier = Modifier.size(18.dp),
            tint = elegantPrimary
        )
    }
    /**
     * The RowScope receiver lets this lambda fill content slots that expect a RowScope lambda,
     * such as a Button's content.
     */
    internal val loginButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "ورود به حساب کاربری / ثبت\u200cنام",
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
    internal val messagePlaceholder: @Composable () -> Unit = {
        Text(
            "پیام خود را تایپ کنید...",
            fontSize = 12.sp
        )
    }
    /**
     * No tint is given, so the icon takes the current content colour, unlike refreshIcon's fixed
     * tint.
     */
    internal val sendIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Send,
            contentDescription = "ارسال",
            modifier = Modifier.size(18.dp)
        )
    }
}
