/*
 * Fixed dark palette of ARGB constants: black and near-black surfaces, greys, three orange
 * accents, and three white-to-grey tones.
 */
package net.obvodex.vpn

import androidx.compose.ui.graphics.Color

object Pal {
    val bg = Color(0xFF000000)
    val bg2 = Color(0xFF0A0A0A)
    val card = Color(0xFF111111)
    val raise = Color(0xFF1A1A1A)
    val hover = Color(0xFF222222)
    val border = Color(0xFF262626)
    val orange = Color(0xFFFF6B00)
    val orange2 = Color(0xFFFF8533)
    val orangeDeep = Color(0xFFE05500)
    val t1 = Color(0xFFFFFFFF)
    val t2 = Color(0xFFCCCCCC)
    val t3 = Color(0xFF888888)
}
