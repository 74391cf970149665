/*
 * Supplies ViewModels to ViewModelProvider. It hands out one MapViewModel kept in a companion map,
 * so every provider that uses this factory gets the same instance.
 */
package com.garverel.farwide

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garverel.farwide.screens.mapview.MapViewModel

class ViewModelFactory: ViewModelProvider.Factory {

    companion object{
        val hashMapViewModel :HashMap<String,ViewModel> = HashMap()
        fun addViewModel(key:String,viewModel:ViewModel){
            hashMapViewModel.put(key, viewModel);
        }
        fun getViewModel(key:String):ViewModel? {
            return hashMapViewModel.get(key)
        }
    }


    override fun <T : ViewModel> create(modelClass: Class<T>): T = with(modelClass) {
        when {
            isAssignableFrom(MapViewModel::class.java) -> {
                // The instance is cached under the key UserProfileViewModel and created only on
                // the first request; any other class throws IllegalArgumentException.
                if (hashMapViewModel.containsKey("UserProfileViewModel")){
                    getViewModel("UserProfileViewModel")
                }else {
                    addViewModel("UserProfileViewModel", MapViewModel())
                    getViewModel("UserProfileViewModel")
                } as T
            } else -> throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
