package com.miberix.base

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

@Composable
fun NavSystemIcon(type: String) {
    // Any unrecognised type falls back to the Home icon rather than failing.
    val icon = when (type) {
        "back" -> Icons.AutoMirrored.Outlined.ArrowBack
        "home" -> Icons.Outlined.Home
        "refresh" -> Icons.Outlined.Refresh
        else -> Icons.Outlined.Home
    }
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Color(0xFF9E9E9E)
    )
}
@Composable
fun CustomBottomNavBar(
    onBack: () -> Unit,
    onHome: () -> Unit,
    onRefresh: () -> Unit
) {
    // Forcing left-to-right keeps Back on the left in right-to-left locales. It also stops the
    // auto-mirrored arrow from flipping, since that icon mirrors based on this layout direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Surface(
            modifier = Modifier.fillMaxWidth().height(52.dp),
            color = Color.White,
            shadowElevation = 2.dp
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFFEEEEEE)))
                // The Column hands this Row the height left after the divider, so it gets 52 - 0.5
                // = 51.5dp.
                Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Equal weights split the width into thirds. The whole cell is the tap target,
                    // not just the 20dp icon.
                    Box(modifier = Modifier.weight(1f).fillMaxHeight().clickable(onClick = onBack), contentAlignment = Alignment.Center) { NavSystemIcon("back") }
                    Box(modifier = Modifier.weight(1f).fillMaxHeight().clickable(onClick = onHome), contentAlignment = Alignment.Center) { NavSystemIcon("home") }
                    Box(modifier = Modifier.weight(1f).fillMaxHeight().clickable(onClick = onRefresh), contentAlignment = Alignment.Center) { NavSystemIcon("refresh") }
                }
            }
        }
    }
}
