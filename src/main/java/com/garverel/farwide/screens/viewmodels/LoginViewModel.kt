/*
 * Logs a user in by posting an email and password to the backend, then publishes the parsed
 * outcome as LiveData for the UI to observe. authenticate starts the work in the view model's
 * coroutine scope. authenticateUser clears cookies, then posts on Dispatchers.Default, and the
 * response callback turns the JSON into a LoginResult. clearOldResult resets the published value
 * to a default result.
 */
package com.garverel.farwide.screens.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class LoginViewModel : ViewModel() {

    private val _loginResult = MutableLiveData<LoginResult>()
    val loginResult: LiveData<LoginResult> = _loginResult

    val service: BackendApiHandler = BackendApiHandler()
    val apiController = BackendAPIController(service)

    fun authenticate(username: String, password: String) {
        viewModelScope.launch {
            authenticateUser(username, password)
        }
    }

    fun clearOldResult() {
        _loginResult.value = LoginResult();
    }

    private suspend fun authenticateUser(username: String, password: String) {
        withContext(Dispatchers.Default) {
            apiController.clearCookies()
            val parameters = mutableMapOf<String, String>(
                "cmd" to "loginUser",
                "email" to username,
                "passwd" to password
            )
            apiController.post("openapi", parameters, "login", fun(jsonData: String?) {
                // A null response publishes nothing, so observers keep the previous value.
                if (jsonData != null) {
                    val rootObj = JSONObject(jsonData);
                    var errorCode: Int = -1;
                    try {
                        // A missing errorCode, or one that is not an Int, leaves -1, which falls
                        // to the error branch.
                        errorCode = (rootObj.get("errorCode")) as Int;
                    } catch (e: Exception) {
                        errorCode = -1;
                    }
                    if (errorCode == 0) {
                        val dataArray: JSONArray = (rootObj.getJSONArray("data"))
                        val dataObject: JSONObject = dataArray.getJSONObject(0);
                        // Success publishes error 0 and the first object of the data array as a
                        // JSON string.
                        _loginResult.value = LoginResult(0, "", dataObject.toString());
                    } else {
                        val errormsg: String = (rootObj.get("errorMsg")) as String
                        _loginResult.value = LoginResult(1, errormsg);
                    }
                }
            })
        }
    }
}
