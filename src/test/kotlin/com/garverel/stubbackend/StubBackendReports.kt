package com.garverel.stubbackend

/** The reasons stored with the reports of the post [feedId], oldest first (the stub keeps its store to its package). */
fun StubBackend.reportReasons(feedId: String): List<String> = synchronized(store) { store.reports.filter { J.s(it, "feed_id") == feedId }.map { J.s(it, "reason") } }
