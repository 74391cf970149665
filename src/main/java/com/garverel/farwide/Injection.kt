package com.garverel.farwide

import android.content.Context

/**
 * Enables injection of data sources.
 */
object Injection {

    /**
     * Creates an instance of [ViewModelFactory].
     */
    fun provideViewModelFactory(context: Context): ViewModelFactory {
        // The context argument is not used, and each call builds a new factory.
        return ViewModelFactory()
    }

}
