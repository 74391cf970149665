/*
 * Email-and-password sign-in screen driven by LoginViewModel. A tap disables the button and calls
 * authenticate. The observed loginResult either shows the error and re-enables the button, or goes
 * to showMainScreen. showMainScreen fills Util's shared user fields from the returned JSON, saves
 * the login flag and raw user JSON, and fetches the user's likes. MainActivity starts only after
 * that fetch answers.
 */
package com.garverel.farwide.screens.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.viewmodels.LoginViewModel

import kotlinx.serialization.json.content

/**
 * Email and password sign-in. The server's message is shown on failure and the screen stays.
 */
class LoginActivity : AppCompatActivity() {
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    private lateinit var loginViewModel: LoginViewModel
    lateinit var etEmail: EditText
    lateinit var etPassword: EditText
    lateinit var btnLogin: Button
    lateinit var tvLoginMessage: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        supportActionBar?.hide()
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        tvLoginMessage = findViewById(R.id.tvLoginMessage)
        loginViewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        // error 0 means success and a non-null error means failure; a null error changes nothing
        // on the screen.
        loginViewModel.loginResult.observe(this, Observer { result ->
            if (result.error == 0) {
                // A missing userDataJson is passed on as an empty string.
                showMainScreen(result.userDataJson ?: "")
            } else if (result.error != null) {
                tvLoginMessage.text = result.errorMessage
                tvLoginMessage.visibility = View.VISIBLE
                btnLogin.isEnabled = true
            }
        })
        btnLogin.setOnClickListener {
            Util.hideSoftKeyboard(this, btnLogin)
            tvLoginMessage.visibility = View.GONE
            // Kept disabled until a failed result re-enables it, so no second request is sent
            // while one is pending.
            btnLogin.isEnabled = false
            // The email is trimmed; the password is sent as typed.
            loginViewModel.authenticate(etEmail.text.trim().toString(), etPassword.text.toString())
        }
    }

    private fun showMainScreen(user: String) {
        val jsonObject = Util.convertStringToJson(user)
        // mongo_id becomes the feed user id and is also the id sent with the likes request below.
        val strMongoId = Util.getStringFromJsonObject(jsonObject, "mongo_id")
        Util.feedUserId = strMongoId
        Util.userSeq = Util.getStringFromJsonObject(jsonObject, "user_seq")
        val strFirstName = Util.fromHtml(Util.getStringFromJsonObject(jsonObject, "fname"))
        val strLastName = Util.fromHtml(Util.getStringFromJsonObject(jsonObject, "lname"))
        // Both names pass through fromHtml; if both are empty, the name is a single space.
        Util.userName = strFirstName + " " + strLastName
        // The login flag and the raw user JSON go to two preference files, each named the same as
        // its key.
        getSharedPreferences("login-status", Context.MODE_PRIVATE).edit()
            .putBoolean("login-status", true).apply()
        getSharedPreferences("user-info", Context.MODE_PRIVATE).edit()
            .putString("user-info", user).apply()
        fetchFeedLikesListFromServer(strMongoId)
    }

    private fun fetchFeedLikesListFromServer(strUserId: String) {
        val map = mutableMapOf("cmd" to "getAllLikesOfUser", "user_id" to strUserId)
        apiController.postFeedRequest("", map, "getAllLikesOfUser") { response ->
            val jsonData = Util.convertStringToJson(response)
            // errorCode defaults to -1, so an answer without it counts as a failure and leaves
            // both like lists unset here.
            if (Util.getIntFromJsData(jsonData, "errorCode", -1) == 0) {
                val feedLikes = ArrayList<String>()
                // Reads the array at data.feed_likes and stores each element's content as a
                // string; comment_likes below is read the same way.
                for (element in Util.getJsonArrayFromJsData(jsonData, arrayListOf("data", "feed_likes"))) {
                    feedLikes.add(element.content)
                }
                Util.setFeedLikesList(feedLikes)
                val commentLikes = ArrayList<String>()
                for (element in Util.getJsonArrayFromJsData(jsonData, arrayListOf("data", "comment_likes"))) {
                    commentLikes.add(element.content)
                }
                Util.setCommentLikesList(commentLikes)
            }
            // A failed likes fetch still completes the login with empty like lists.
            val intent = Intent(applicationContext, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // finishAffinity closes this activity and those under it in the task before
            // MainActivity starts, so back does not lead to the login screen.
            finishAffinity()
            startActivity(intent)
        }
    }
}
