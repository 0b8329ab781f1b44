package net.obvodex.vpn

/** Traffic of the current session: rates in bytes per second, and the bytes used since connect. */
data class Stats(val downBps: Long = 0, val upBps: Long = 0, val sessionBytes: Long = 0)
