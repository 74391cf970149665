package com.garverel.farwide.screens.commonutils

/**
 * Wraps a single view type integer; being a data class gives value equality.
 */
data class groupFeedItemType(val viewType: Int)
