package com.garverel.farwide.screens.fragments

import androidx.lifecycle.Observer

/**
 * Observer that ignores the value.
 */
val NoOpBooleanObserver = Observer<Boolean> { /* no-op */ }
