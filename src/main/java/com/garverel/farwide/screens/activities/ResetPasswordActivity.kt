/*
 * Sets a new password for the account identified by the "refNumber" intent extra, then either
 * signs the user in or sends them back to the start screen. Both password fields share one text
 * watcher, which enables the reset button only while both are non-empty. A tap validates the
 * fields locally and then posts the new password. On success the screen stores the returned user,
 * subscribes to a messaging topic and loads the user's likes before opening MainActivity. The
 * return-to-login link instead clears the stored session preferences, posts a logout command and
 * opens ImageSliderActivity.
 */
package com.garverel.farwide.screens.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.facebook.login.LoginManager
import com.google.firebase.messaging.FirebaseMessaging
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util

import kotlinx.serialization.json.content

import timber.log.Timber

class ResetPasswordActivity : AppCompatActivity() {
    /**
     * Each activity instance builds its own handler and controller, and every request on this
     * screen, including logout, goes through apiController.
     */
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    lateinit var tvReturnToLogin : TextView
    lateinit var btnReset: Button
    lateinit var etNewPassWord:EditText
    lateinit var etConfirmPassWord: EditText
    lateinit var overlay:View
    lateinit var  ivLoader: ImageView
    lateinit var loading : FrameLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        supportActionBar?.hide()
        tvReturnToLogin = findViewById(R.id.tvReturnToLogin)
        btnReset = findViewById(R.id.btnReset)
        etNewPassWord = findViewById(R.id.etNewPassword)
        etConfirmPassWord = findViewById(R.id.etConfirmPassword)
        // mTextWatcher is declared further down, but property initializers run when the activity
        // is constructed, before onCreate, so it is already set here.
        etConfirmPassWord.addTextChangedListener(mTextWatcher)
        etNewPassWord.addTextChangedListener(mTextWatcher)
        overlay = findViewById(R.id.overlayView)
        ivLoader = findViewById(R.id.ivLoader)
        loading = findViewById(R.id.loading)
        Glide.with(this).load(R.drawable.loader).into(ivLoader)
        // This runs before any text is typed, so the button is styled from the enabled state the
        // layout gave it until the first edit reaches the watcher.
        setButtonColor(btnReset.isEnabled)
        btnReset.setOnClickListener {
            updateNewPassword()
        }
        tvReturnToLogin.setOnClickListener {
           // Turning clicks off stops a second tap from starting another logout while the first
           // request is pending, and nothing on this screen turns them back on.
           tvReturnToLogin.isClickable = false
            logout()
        }
    }
    private fun showAlert(strTitle : String, strMessage : String) {
        // Callbacks can arrive after the user has left the screen, and showing a dialog on a
        // finishing or destroyed activity fails, so the alert is skipped then.
        if (!isFinishing && !isDestroyed) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this@ResetPasswordActivity)
            builder.setTitle(strTitle)
            builder.setMessage(strMessage)
            builder.setCancelable(true)
            builder.setNeutralButton(android.R.string.ok) { dialog, which ->
                dialog.cancel()
            }

            val dialog = builder.create()

            // Center the neutral button once the dialog is shown
            dialog.setOnShowListener { d ->
                val dialog = d as AlertDialog
                // The dialog's buttons are available only once it is fully created, which the show
                // listener guarantees.
                val neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL
                neutralButton.layoutParams = layoutParams
            }


            dialog.show()
        }
    }
    private fun updateNewPassword(){
        changeKeyboardFocus()
        // An empty string means no error, and the checks run in order. A new password that fails
        // Util.isPasswordValid reports only that message, even when the confirm field also
        // differs.
        var strError = ""
        if(!Util.isPasswordValid(etNewPassWord.text.toString())){
            strError = "Password must be at least 8 characters long."
        }else if(etConfirmPassWord.text.toString() != etNewPassWord.text.toString()){
            strError = "Password and Confirm Password should be same."
        }

        if(strError.isNotEmpty()){
            showAlert("Error", strError)
        }else {
            // The check icon replaces any right-hand drawable on both fields and marks them as
            // locally valid before the request is sent.
            etNewPassWord.setCompoundDrawablesWithIntrinsicBounds(
                0, 0,
                R.drawable.ic_check, 0
            );
            etConfirmPassWord.setCompoundDrawablesWithIntrinsicBounds(
                0, 0,
                R.drawable.ic_check, 0
            );
            loading.visibility = View.VISIBLE
            overlay.visibility = View.VISIBLE
            // Block touches while the request is running
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )

            // The request body carries three entries: the command name, the reference hash from
            // the intent, and the new password.
            val map = mutableMapOf<String, String>()
            map["cmd"] = "emailVerifiedUpdatePassword"
            // getStringExtra returns null when the extra is absent, and Kotlin's toString on a
            // null String yields the text "null", which is then sent as the hash.
            map["hash"] = intent.getStringExtra("refNumber").toString()
            // The length check and the match check use the untrimmed text, and the value sent is
            // that same text.
            map["password"] = etNewPassWord.text.toString()
            apiController.post("openapi", map, "emailVerifiedUpdatePassword") { response ->
                val jsonData = Util.convertStringToJson(response)
                // The -1 default makes a response without errorCode count as a failure, because
                // only 0 is treated as success.
                val intErrorCode = Util.getIntFromJsData(jsonData, "errorCode", -1)
                val strErrorMesasge = Util.getStringFromJsonObject(jsonData, "errorMsg")
                var jsonArray = Util.getJsonArrayFromJsData(jsonData, "data")
                Timber.e("%s", jsonData)
                if (intErrorCode == 0) {
                    loading.visibility = View.GONE
                    overlay.visibility = View.GONE
                    // The first element of "data" is handed on as a JSON string and later stored
                    // as-is under "user-info".
                    val user = jsonArray[0].toString()
                    showMainScreen(user)
                } else {
                    showAlert("Error", strErrorMesasge)
                }
                // This runs on both branches. Clearing FLAG_NOT_TOUCHABLE gives input back,
                // whether or not showMainScreen has already started the likes request that
                // navigates away.
                loading.visibility = View.GONE
                overlay.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }
    }
    /**
     * Passing true enables the button at full opacity. Passing false only dims the background to
     * alpha 125 and leaves isEnabled alone, so callers must disable the button themselves, as
     * checkFieldsForEmptyValues does.
     */
    private fun setButtonColor(isEnable : Boolean) {
        if(isEnable){
            btnReset.isEnabled = true
            btnReset.background.alpha = 255
            btnReset.setTextColor(ContextCompat.getColor(this, R.color.white))
        }else{
            btnReset.background.alpha = 125
            btnReset.setTextColor(ContextCompat.getColor(this, R.color.white))
        }
    }
    fun checkFieldsForEmptyValues() {
        // Only emptiness is checked here, so a single space enables the button. Length and match
        // are checked later, on tap.
        if (etNewPassWord.text.length > 0 && (etConfirmPassWord.text.length > 0)) {
            btnReset.isEnabled = true
            setButtonColor(btnReset.isEnabled)
        } else {
            btnReset.isEnabled = false
            setButtonColor(btnReset.isEnabled)
        }
    }
    private val mTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
        }
        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
        }
        override fun afterTextChanged(editable: Editable) {
            checkFieldsForEmptyValues()
        }
    }
    /**
     * Focus moves to the button and the keyboard is hidden before validation, so the fields lose
     * focus before any alert appears.
     */
    private fun changeKeyboardFocus() {
        btnReset.isFocusableInTouchMode = true
        btnReset.isFocusable = true
        btnReset.requestFocus()
        Util.hideSoftKeyboard(this, btnReset)
    }
    private fun showMainScreen(user : String){
        val jsonObject = Util.convertStringToJson(user)
        // The "mongo_id" value becomes the user id both for Util.feedUserId and for the likes
        // request below.
        val strMongoId = Util.getStringFromJsonObject(jsonObject,"mongo_id")
        Util.feedUserId = strMongoId
        val strFirstName = Util.fromHtml(Util.getStringFromJsonObject(jsonObject,"fname"))
        val strLastName = Util.fromHtml(Util.getStringFromJsonObject(jsonObject, "lname"))
        // For example, fname "Ana" and lname "Lee" give "Ana Lee". Both parts pass through
        // Util.fromHtml first.
        Util.userName = strFirstName + " " + strLastName
        // The subscription is not awaited and its success listener does nothing, so its result
        // never affects the rest of the sign-in.
        subscribeToTopic("FARWIDE_COMMON")
        fetchFeedLikesListFromServer(strMongoId)
        // These preference writes are issued after the likes request starts. Navigation happens
        // only in that request's callback.
        val preferencesLoginStatus = getSharedPreferences("login-status", Context.MODE_PRIVATE)
        val editorLoginStatus = preferencesLoginStatus.edit()
        editorLoginStatus.putBoolean("login-status", true)
        editorLoginStatus.apply()
        val preferences = getSharedPreferences("user-info", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString("user-info", user)
        editor.apply()
    }
    private fun subscribeToTopic(strTopic : String) {
        FirebaseMessaging.getInstance().subscribeToTopic(strTopic)
            .addOnSuccessListener {
            }
    }
    private fun fetchFeedLikesListFromServer(strUserId : String) {
        val map = mutableMapOf<String, String>()
        map["cmd"] = "getAllLikesOfUser"
        map["user_id"] = strUserId
        var arrayListOfFeedLikes = ArrayList<String>()
        var arrayListOfCommentsLikes = ArrayList<String>()
        // An empty path is passed to postFeedRequest. The response supplies the lists read below.
        apiController.postFeedRequest("", map, "getAllLikesOfUser") { response ->
            val jsonData = Util.convertStringToJson(response)
            val intErrorCode = Util.getIntFromJsData(jsonData, "errorCode", -1)
            val viewModelFactory = Injection.provideViewModelFactory(this)
            if (intErrorCode == 0) {
                // The path reads data.feed_likes. If that array is missing, Util's feed-likes list
                // is not replaced.
                val jsonArray =Util.getJsonArrayFromJsData(jsonData, arrayListOf("data","feed_likes"))
                if(jsonArray != null){
                    for (i in jsonArray.indices){
                        // Each element is read through content, which takes the primitive's text,
                        // so the list holds plain id strings.
                        arrayListOfFeedLikes.add(jsonArray[i].content)
                    }
                    Util.setFeedLikesList(arrayListOfFeedLikes)
                }

                // comment_likes is handled the same way as feed_likes but independently, so one
                // list can be updated without the other.
                val jsonArray1 = Util.getJsonArrayFromJsData(jsonData, arrayListOf("data","comment_likes"))
                if(jsonArray1!= null){
                    for (i in jsonArray1.indices){
                        arrayListOfCommentsLikes.add(jsonArray1[i].content)
                    }
                    Util.setCommentLikesList(arrayListOfCommentsLikes)
                }
            }
            // Navigation does not depend on errorCode, so a failed likes request still opens
            // MainActivity, with Util's lists unchanged. finishAffinity closes this task's
            // activities before the new one starts.
            val intent = Intent(applicationContext, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("EXIT",true)
            finishAffinity()
            startActivity(intent)
        }
    }
    /**
     * Four preference files are cleared, each by removing the key of the same name. apply() writes
     * them asynchronously while the logout request is in flight.
     */
    private fun logout() {
        val preferencesLoginStatus =
            getSharedPreferences(
                "login-status",
                Context.MODE_PRIVATE
            )
        val editorLoginStatus = preferencesLoginStatus.edit()
        editorLoginStatus.remove("login-status")
        editorLoginStatus.apply()
        val preferences =
            getSharedPreferences("user-info", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.remove("user-info")
        editor.apply()
        val preferencesNotifications =
            getSharedPreferences("feed-notifications", Context.MODE_PRIVATE)
        val editorNotifications = preferencesNotifications.edit()
        editorNotifications.remove("feed-notifications")
        editorNotifications.apply()
        val preferencesFCMToken =
            getSharedPreferences("fcm-token", Context.MODE_PRIVATE)
        val editorFCMToken = preferencesFCMToken.edit()
        editorFCMToken.remove("fcm-token")
        editorFCMToken.apply()
        val map = mutableMapOf<String, String>()
        map["cmd"] = "logoutUser"
        // The callback ignores the response, so local cookies and the Facebook login session are
        // cleared and the screen moves on whatever the server returns.
        apiController.post("openapi_v2", map, "logout") {
            overlay.visibility = View.GONE
            apiController.clearCookies()
            LoginManager.getInstance().logOut()
            finishAffinity()
            val intent = Intent(this, ImageSliderActivity::class.java)
            startActivity(intent)
        }
    }

}
