/*
 * Declares the three-valued YouTubeLevel setting, with ordinals following declaration order.
 */
package nz.co.zaldator.ui

/**
 * Reordering these constants changes their ordinals: STRICT is 0, STANDARD is 1, OFF is 2.
 */
enum class YouTubeLevel { STRICT, STANDARD, OFF }
