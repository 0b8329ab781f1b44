/*
 * Holds user counts and monthly byte totals, each with an optional limit, plus an availability
 * flag.
 */
package net.obvodex.vpn

data class LocationUsage(
    val activeUsers: Int,
    val userLimit: Int?,
    val monthBytes: Long,
    val byteLimit: Long?,
    val available: Boolean,
)
