/*
 * Provides the Compose building blocks the screens draw with: a text helper, stroke icons built
 * from a table of path strings, a brand mark, a ringed power button, signal bars, server rows,
 * stat cards, a bottom navigation bar and a vertical spacer. Text goes through T and icons through
 * Ic, so font sizes are passed as whole sp values and icons as names that must be keys of ICONS.
 * Colours come from Pal, apart from white and transparent. The only state kept is remembered
 * interaction sources and parsed paths, and taps are reported only through the callbacks each
 * composable receives.
 */
package net.obvodex.vpn

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---- Icons (paths in a 24x24 viewBox) -----------------------------------

private val ICONS: Map<String, List<String>> = mapOf(
    "power" to listOf("M18.36 6.64a9 9 0 1 1-12.73 0", "M12 2v10"),
    "shield" to listOf("M20 13c0 5-3.5 7.5-7.66 8.95a1 1 0 0 1-.67-.01C7.5 20.5 4 18 4 13V6a1 1 0 0 1 1-1c2 0 4.5-1.2 6.24-2.72a1.17 1.17 0 0 1 1.52 0C14.51 3.81 17 5 19 5a1 1 0 0 1 1 1z"),
    "globe" to listOf("M2 12a10 10 0 1 0 20 0a10 10 0 1 0-20 0", "M12 2a14.5 14.5 0 0 0 0 20 14.5 14.5 0 0 0 0-20", "M2 12h20"),
    "sliders" to listOf("M21 4h-7", "M10 4H3", "M21 12h-9", "M8 12H3", "M21 20h-5", "M12 20H3", "M14 2v4", "M8 10v4", "M16 18v4"),
    "down" to listOf("M12 5v14", "m19 12-7 7-7-7"),
    "up" to listOf("M12 19V5", "m5 12 7-7 7 7"),
    "search" to listOf("M3 11a8 8 0 1 0 16 0a8 8 0 1 0-16 0", "m21 21-4.3-4.3"),
    "clock" to listOf("M2 12a10 10 0 1 0 20 0a10 10 0 1 0-20 0", "M12 6v6l4 2"),
    "user" to listOf("M19 21v-2a4 4 0 0 0-4-4H9a4 4 0 0 0-4 4v2", "M8 7a4 4 0 1 0 8 0a4 4 0 1 0-8 0"),
    "more" to listOf("M12 5h.01", "M12 12h.01", "M12 19h.01"),
)

/**
 * Wraps Text so callers pass the size and letter spacing as plain numbers, both read as sp. A size
 * of 13 becomes 13.sp.
 */
@Composable
fun T(text: String, size: Int, weight: FontWeight = FontWeight.Normal, color: Color = Pal.t1, letterSpacing: Float = 0f, modifier: Modifier = Modifier) {
    Text(text, modifier, style = TextStyle(color = color, fontSize = size.sp, fontWeight = weight, letterSpacing = letterSpacing.sp))
}

/** Stroke-based icon drawn from the named path strings. */
@Composable
fun Ic(name: String, color: Color, iconSize: Dp = 24.dp) {
    // getValue throws for a name missing from ICONS, so callers must use an existing key.
    // remember(name) parses the path strings again only when the name changes, not on every
    // recomposition.
    val paths = remember(name) { ICONS.getValue(name).map { PathParser().parsePathString(it).toPath() } }
    Canvas(Modifier.size(iconSize)) {
        // The paths use a 24-unit box, so everything is scaled by canvas width over 24. The 2-unit
        // stroke scales with it: a 14dp icon draws lines about 1.17dp wide.
        val s = size.width / 24f
        scale(s, s, pivot = Offset.Zero) {
            val stroke = Stroke(2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            paths.forEach { drawPath(it, color, style = stroke) }
        }
    }
}

// ---- Brand mark ---------------------------------------------------------

@Composable
fun Logo(size: Dp = 32.dp) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The square is padded by 24% of its size on every side, and the inner bar is 52% of the
        // size tall. At 32dp that leaves 32 - 2 × 7.68 = 16.64dp of width, and the bar is also
        // 16.64dp tall, so it fills the padded area as a square.
        Box(
            Modifier.size(size)
                .background(Pal.bg)
                .border(1.dp, Color.White, RoundedCornerShape(1.dp))
                .padding(size * 0.24f),
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.fillMaxWidth().height(size * 0.52f).background(Pal.orange))
        }
        // The wordmark size is 60% of the mark's dp value, cut to an Int: 32dp gives 19.2, so
        // 19sp.
        T("Nimbus", (size.value * 0.60f).toInt(), FontWeight.Bold)
    }
}

// ---- Power button (dual-gradient ring) ----------------------------------

@Composable
fun PowerButton(size: Dp, active: Boolean, dimmed: Boolean, onClick: () -> Unit) {
    // The canvas is 80dp wider than the button so that two rings fit around it. A 160dp button
    // gets a 240dp canvas, an inner ring of radius 100dp and an outer ring of about 120dp.
    val total = size + 80.dp
    // The remembered source plus indication = null makes the whole area, rings included, tappable
    // with no ripple.
    val inter = remember { MutableInteractionSource() }
    Box(
        Modifier.size(total).clickable(interactionSource = inter, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Rings drawn behind the button content.
        Canvas(Modifier.size(total)) {
            // Inside the Canvas, this.size is the canvas size in pixels, while bare size still
            // refers to the Dp parameter, which shadows the draw scope member.
            val c = Offset(this.size.width / 2f, this.size.height / 2f)
            val ring2 = if (active) Pal.orange.copy(alpha = 0.18f) else Pal.border.copy(alpha = 0.5f)
            val ring1 = if (active) Pal.orange.copy(alpha = 0.35f) else Pal.border.copy(alpha = 0.7f)
            // The outer ring's radius is one pixel less than half the canvas, which keeps more of
            // its stroke inside the canvas edge.
            drawCircle(ring2, this.size.width / 2f - 1f, c, style = Stroke(1.5.dp.toPx()))
            drawCircle(ring1, (size + 40.dp).toPx() / 2f, c, style = Stroke(1.5.dp.toPx()))

            val r = size.toPx() / 2f
            // When active, a soft glow of radius 1.55 × r sits under a diagonal two-colour fill
            // that runs corner to corner across the button's bounding square. When inactive, there
            // is a flat fill with a 2dp outline.
            if (active) {
                drawCircle(
                    Brush.radialGradient(listOf(Pal.orange.copy(alpha = 0.55f), Color.Transparent), c, r * 1.55f),
                    r * 1.55f, c,
                )
                drawCircle(
                    Brush.linearGradient(listOf(Pal.orange2, Pal.orangeDeep),
                        Offset(c.x - r, c.y - r), Offset(c.x + r, c.y + r)),
                    r, c,
                )
            } else {
                drawCircle(Pal.card, r, c)
                drawCircle(Pal.hover, r, c, style = Stroke(2.dp.toPx()))
            }
        }
        // Dimming only fades the icon. The rings and the fill keep full opacity.
        Box(Modifier.alpha(if (dimmed) 0.5f else 1f), contentAlignment = Alignment.TopStart) {
            Ic("power", if (active) Color.White else Pal.t3, size * 0.38f)
        }
    }
}

// ---- Signal bars --------------------------------------------------------

@Composable
fun SignalBars(ping: String) {
    // Only text ending exactly in " ms" with a whole number before it gives a value. "85 ms" shows
    // 3 bars, "130 ms" 2 and "300 ms" 1. An empty string, "—" or any other format lights none.
    val n = ping.removeSuffix(" ms").toIntOrNull()
    val lvl = when { n == null -> 0; n < 120 -> 3; n < 240 -> 2; else -> 1 }
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
        // The three bars are 6, 10 and 14dp tall and aligned at the bottom. Bar i is orange while
        // i is below the level.
        listOf(6, 10, 14).forEachIndexed { i, h ->
            Box(Modifier.width(3.dp).height(h.dp).clip(RoundedCornerShape(2.dp))
                .background(if (i < lvl) Pal.orange else Pal.hover))
        }
    }
}

// ---- Server row ---------------------------------------------------------

@Composable
fun ServerRow(server: Server, ping: String, selected: Boolean, onClick: () -> Unit, usage: LocationUsage? = null) {
    // A row counts as offline if the server is known offline or its ping is the "—" string.
    // Offline rows are faded, show "offline" after the city, and print "Offline" in place of the
    // ping.
    val offline = server.knownOffline || ping == "—"
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier.fillMaxWidth()
            .alpha(if (offline) 0.55f else 1f)
            .clip(shape)
            .background(if (selected) Pal.orange.copy(alpha = 0.08f) else Pal.card)
            .border(BorderStroke(1.dp, if (selected) Pal.orange else Pal.border), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(
            Modifier.size(40.dp).clip(CircleShape)
                .background(Pal.raise).border(1.dp, Pal.border, CircleShape),
            contentAlignment = Alignment.Center,
        ) { T(server.code, 13, FontWeight.Bold, Pal.orange) }

        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            T(server.name, 15, FontWeight.SemiBold)
            T(if (offline) "${server.city} · offline" else server.city, 12, color = Pal.t3)
            // The usage line appears only when both limits are non-null. The null-safe check also
            // smart-casts usage for the lines below. The line turns orange when the location is
            // not available.
            if (usage?.userLimit != null && usage.byteLimit != null) {
                T(
                    "${usage.activeUsers} / ${usage.userLimit} users · ${quotaBytes(usage.monthBytes)} / ${quotaBytes(usage.byteLimit)}",
                    11,
                    color = if (usage.available) Pal.t3 else Pal.orange2,
                )
            }
        }
        // An empty ping shows an ellipsis.
        T(if (offline) "Offline" else ping.ifEmpty { "…" }, 13, FontWeight.Medium, Pal.t2)
        SignalBars(ping)
    }
}

/** Formats a byte count as GB, MB or plain bytes. */
private fun quotaBytes(bytes: Long): String = when {
    // The thresholds are binary: 2^30 and 2^20 bytes. For example, 1610612736 bytes shows "1.5
    // GB", 5242880 shows "5.0 MB" and 512 shows "512 B". format uses the default locale, so the
    // decimal mark can differ.
    bytes >= 1073741824L -> "%.1f GB".format(bytes / 1073741824.0)
    bytes >= 1048576L -> "%.1f MB".format(bytes / 1048576.0)
    else -> "$bytes B"
}

// ---- Stat card ----------------------------------------------------------

@Composable
fun StatCard(icon: String, label: String, value: String, unit: String, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier.clip(shape).background(Pal.card).border(1.dp, Pal.border, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Ic(icon, Pal.orange, 14.dp)
            T(label, 12, FontWeight.Medium, color = Pal.t3)
        }
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            T(value, 20, FontWeight.Bold)
            if (unit.isNotEmpty()) {
                // The unit is drawn smaller beside the bottom-aligned value and raised 2dp. It is
                // left out when empty, so no gap is kept for it.
                Box(Modifier.padding(bottom = 2.dp), contentAlignment = Alignment.TopStart) {
                    T(unit, 12, color = Pal.t3)
                }
            }
        }
    }
}

// ---- Bottom navigation --------------------------------------------------

@Composable
fun NavBar(selected: Int, onSelect: (Int) -> Unit) {
    // The position in this list is the index passed to onSelect and compared with selected. An
    // out-of-range selected value highlights no item.
    val items = listOf("shield" to "Connect", "globe" to "Locations", "sliders" to "Settings")
    Row(
        Modifier.fillMaxWidth()
            .background(Pal.bg2)
            .padding(start = 8.dp, end = 8.dp, top = 12.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        items.forEachIndexed { i, (icon, label) ->
            val on = i == selected
            // remember inside the loop is keyed by position. That holds because the item list is
            // fixed.
            val inter = remember { MutableInteractionSource() }
            Column(
                Modifier.weight(1f)
                    .clickable(interactionSource = inter, indication = null) { onSelect(i) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Box(
                    Modifier.size(64.dp, 32.dp).clip(RoundedCornerShape(16.dp))
                        .background(if (on) Pal.orange.copy(alpha = 0.20f) else Color.Transparent),
                    contentAlignment = Alignment.Center,
                ) { Ic(icon, if (on) Pal.orange else Pal.t2) }
                T(label, 12, if (on) FontWeight.SemiBold else FontWeight.Medium, if (on) Pal.orange else Pal.t2)
            }
        }
    }
}

/**
 * Adds fixed vertical space, with h given in dp.
 */
@Composable
fun Gap(h: Int) = Spacer(Modifier.height(h.dp))
