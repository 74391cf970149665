package com.garverel.farwide.screens.fragments

import androidx.lifecycle.Observer

/**
 * Observer that ignores the value.
 */
val UnboxingObserver = Observer<Boolean> { /* no-op */ }
