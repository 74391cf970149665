package com.garverel.farwide.screens

// A saved collection (folder): its name, its seq (0 is My Collection) and its parent's seq.
data class CollectionNameInfo(
    val collectionName: String = "",
    val collectionSeq: Int = 0,
    val parentSeq: Int = 0
)
