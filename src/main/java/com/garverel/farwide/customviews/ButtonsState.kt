/*
 * Three display states: none shown, only the left one visible, or only the right one visible.
 */
package com.garverel.farwide.customviews

enum class ButtonsState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE
}
