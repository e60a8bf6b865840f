/*
 * Sorts hue keys by how far they lie from a target hue around the colour circle.
 */
package com.welrovan.theme.store.util

/** Orders hue keys by their distance around the colour circle from [degree], nearest first. */
class HueComparator(loader: ThemeIconLoader?, private val degree: Int) : Comparator<Int> {
    override fun compare(lhs: Int, rhs: Int): Int = distance(lhs) - distance(rhs)

    private fun distance(hue: Int): Int {
        val diff = Math.abs(hue - degree)
        // The shorter way round the circle counts. With degree 350, hue 10 and hue 330 are both 20
        // away, so they tie.
        return if (diff > 180) 360 - diff else diff
    }
}
