/*
 * Empty ViewModel with no state or behaviour of its own.
 */
package com.garverel.farwide.screens.viewmodels

import androidx.lifecycle.ViewModel

class MyFeedViewModel : ViewModel()
