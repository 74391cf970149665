/*
 * Pairs a category name with its count; both are nullable and default to empty and zero.
 */
package com.garverel.farwide.screens.viewmodels

data class LeftRail(
    val categoryName: String? = "",
    val count: Int? = 0
)
