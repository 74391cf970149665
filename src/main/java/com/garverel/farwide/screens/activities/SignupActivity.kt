/*
 * Runs the signup screen: it enables the Sign Up button only when all five text fields hold text,
 * and it offers Facebook and Google sign-in as alternatives. Both sign-in paths clear the
 * controller's cookies, post to "openapi", show the loading frame with its overlay while waiting,
 * and parse the response's errorCode. On code 0, showMainScreen stores the user in Util and shared
 * preferences, subscribes to a messaging topic and fetches the user's likes. When that request
 * returns, it clears the task and opens MainActivity. onActivityResult must run for both
 * providers, because Facebook and Google both deliver their results through it.
 */
package com.garverel.farwide.screens.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.facebook.CallbackManager
import com.facebook.login.LoginBehavior
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.bottomnav.explore.TopicSuccessListener
import kotlinx.serialization.json.content
import org.json.JSONObject

class SignupActivity : AppCompatActivity() {

    /**
     * One controller instance serves the Google, Facebook and likes requests; it is internal so
     * that helper classes given this activity can reach it.
     */
    private val service = BackendApiHandler()
    internal val apiController = BackendAPIController(service)

    lateinit var btnFbLogin: LoginButton
    private lateinit var mGoogleSignInClient :GoogleSignInClient
    /**
     * Request code for the Google sign-in intent; onActivityResult compares against it to tell a
     * Google result apart from other results.
     */
    private val RC_SIGN_IN = 9001
    /**
     * Collects the Facebook SDK's activity results; it only sees them because onActivityResult
     * forwards every result to it.
     */
    private val callbackManager = CallbackManager.Factory.create();
    lateinit var ivLoader : ImageView
    lateinit var fName: EditText
    lateinit var lName: EditText
    lateinit var userEmail: EditText
    lateinit var password: EditText
    lateinit var confirmPassword: EditText
    lateinit var btnSignup: Button
    lateinit var overlayView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_signup)

        // Asking for an ID token and the email makes the GoogleSignInAccount returned later carry
        // the idToken that handleSignInResult posts as id_token.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this,gso)

        val btnBack = findViewById<ImageView>(R.id.btnBack)
        btnSignup = findViewById(R.id.btnSignUp)
        overlayView = findViewById(R.id.overlayView)
        fName = findViewById(R.id.fName)
        lName = findViewById(R.id.lName)
        userEmail = findViewById(R.id.etEmail)
        password = findViewById(R.id.password)
        ivLoader = findViewById(R.id.ivLoader)
        confirmPassword = findViewById(R.id.confirmPassword)
        val tvTerms = findViewById<TextView>(R.id.tvTerms)

        val tvTermsStr = "By clicking Sign Up, you have read and agree to our Terms and Conditions"
        val spannableString2 = SpannableString(tvTermsStr)

        val clickableSpanTerms = object : ClickableSpan() {
            override fun onClick(p0: View) {
                startActivity(Intent(this@SignupActivity,TermsOfServiceActivity::class.java))
            }
        }
        // The span covers indices 52 to 72 of the 72-character sentence, so only "Terms and
        // Conditions" is tappable: the text before "Terms" is 52 characters long and "Terms and
        // Conditions" is 20.
        spannableString2.setSpan(clickableSpanTerms,52,72, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvTerms.text = spannableString2
        tvTerms.movementMethod = LinkMovementMethod.getInstance()

        val layout = findViewById<FrameLayout>(R.id.loading)

        supportActionBar?.hide()

        // Each field, including password attached below, shares one watcher, so any edit rechecks
        // all five fields.
        fName.addTextChangedListener(mTextWatcher)
        lName.addTextChangedListener(mTextWatcher)
        userEmail.addTextChangedListener(mTextWatcher)
        confirmPassword.addTextChangedListener(mTextWatcher)


        val requestBuilder = Glide.with(this)
                .load(R.drawable.loader)
        requestBuilder.into(ivLoader)


        // Assigning the array replaces every filter on the email field, including any set in the
        // layout, with EmailInputFilter alone.
        userEmail.filters = arrayOf<InputFilter>(EmailInputFilter())

        password.addTextChangedListener(mTextWatcher)

        // Callback registration
        btnFbLogin = findViewById(R.id.btnFbLogin);
        btnFbLogin.setPermissions(arrayListOf("email"))
        // WEB_ONLY makes the Facebook SDK log in through its web dialog instead of the installed
        // Facebook app.
        btnFbLogin.loginBehavior = LoginBehavior.WEB_ONLY
        registerFBLoginCallBack()

        val mainFBLayout = findViewById<FrameLayout>(R.id.fbLoginFrame)
        val mainGoogleLayout = findViewById<FrameLayout>(R.id.googleLoginFrame)

        // Styles the button for the enabled state it has at creation, before any text has been
        // typed to trigger the watcher.
        setButtonColor(btnSignup.isEnabled)

        val linkStr = resources.getString(R.string.signup_terms_part2)

        // The link text is wrapped in bold tags and followed by a period, so after HTML parsing
        // the period is the last character of sb.
        val str = resources.getString(R.string.signup_terms_part1) + "<b> " + linkStr + "</b>."
        val sb = SpannableStringBuilder()
        sb.append(Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY))

        // The link's start is found by searching the parsed text, because the HTML tags shift
        // positions compared with the raw string.
        val startIndex = sb.indexOf(linkStr)

        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val i = Intent(applicationContext, TermsOfServiceActivity::class.java)
                this@SignupActivity.startActivity(i)

            }
        }
        // Ending at sb.length-1 leaves the trailing period out of the link. For example, in
        // "...agree to Terms." only "Terms" becomes clickable.
        sb.setSpan(clickableSpan, startIndex, sb.length-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        tvTerms.text = sb
        tvTerms.movementMethod = LinkMovementMethod.getInstance()
        // Link color is set explicitly; otherwise the clickable span would be drawn in the theme's
        // default link color.
        tvTerms.setLinkTextColor(ContextCompat.getColor(this, R.color.white))

        btnBack.setOnClickListener {
            finish()
        }

        // Tapping the frame forwards the tap to the Facebook LoginButton, so the callback
        // registered on that button handles the result.
        mainFBLayout.setOnClickListener {
            btnFbLogin.performClick();
        }
        mainGoogleLayout.setOnClickListener{
            googleSignIn()
        }

        // The listener receives the activity and the loading frame, so it can show loading state
        // and call back into this activity.
        btnSignup.setOnClickListener(SignupClickListener(this, layout))

    }

    /**
     * The finishing and destroyed checks avoid showing a dialog on a window that is going away,
     * which can happen when a network callback arrives late. The dialog cannot be cancelled, so
     * only its OK button closes it.
     */
    internal fun showAlert(strTitle: String, strMessage: String) {
        if (!this.isFinishing && !this.isDestroyed) {
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setTitle(strTitle)
            alertDialogBuilder.setMessage(strMessage)
            alertDialogBuilder.setNegativeButton(getString(R.string.str_ok), AlertNoOpClickListener)
            val alertDialog = alertDialogBuilder.create()
            alertDialog.setCancelable(false)
            alertDialog.setOnShowListener { dialog ->
                val btnOk = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE)
                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // setMargins takes pixels, so the 20-pixel side margins look narrower on dense
                // screens.
                layoutParams.setMargins(20, 0,20, 0)
                btnOk.layoutParams = layoutParams
            }
            alertDialog.show()
        }
    }

    /*
    *
    * facebook login
    * */

    private fun registerFBLoginCallBack() {
        // Results reach this callback only through callbackManager, which onActivityResult feeds.
        btnFbLogin.registerCallback(callbackManager, FacebookLoginCallback(this))
    }

    private fun googleSignIn(){
        val signInIntent = mGoogleSignInClient.signInIntent
        // The result returns through onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /*
    *
    * textwatcher for all the fields
    * */

    private val mTextWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        // Only the after-change hook does work, so the check sees the field's final text after
        // each edit.
        override fun afterTextChanged(s: Editable) {
            checkFieldsForEmptyValues()
        }
    }

    /**
     * The button is enabled only when all five fields are non-empty. A field holding only spaces
     * counts as filled, since isNotEmpty does not trim.
     */
    fun checkFieldsForEmptyValues() {
        var btnSignUp = btnSignup

        val p = password.text.isNotEmpty()
        val u = userEmail.text.isNotEmpty()
        val f = fName.text.isNotEmpty()
        val l = lName.text.isNotEmpty()
        val rp = confirmPassword.text.isNotEmpty()

        btnSignUp.isEnabled = p && u && f && l && rp

        setButtonColor(btnSignUp.isEnabled)
    }

    private fun setButtonColor(state: Boolean) {
        if (state) {
            // 255 is fully opaque; the disabled state uses 125, about half, to look dimmed.
            btnSignup.background.alpha = 255
            btnSignup.setTextColor(ContextCompat.getColor(this, R.color.white))
        } else {
            btnSignup.background.alpha = 125
            btnSignup.setTextColor(ContextCompat.getColor(this, R.color.farwideBorderColor))
        }
    }

    /**
     * Builds a string such as "33 (13) brand device model 1.2", that is the SDK level, the OS
     * release, the brand, device and model names, and the app's versionName. Any exception,
     * including a failed package lookup, yields an empty string instead.
     */
    internal fun getDeviceInfo(): String {
        try {

            val osRelease = android.os.Build.VERSION.RELEASE
            val deviceOs = Build.VERSION.SDK_INT.toString() + " (" + osRelease + ") "
            val brand = android.os.Build.BRAND
            val device = android.os.Build.DEVICE
            val model = android.os.Build.MODEL
            val context = applicationContext

            return "$deviceOs$brand $device $model ${context.packageManager.getPackageInfo(packageName, 0)!!.versionName}"

        } catch (e: Exception) {
            return ""
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Facebook's manager receives every result first, whatever the request code; the Google
        // branch then handles only RC_SIGN_IN.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // Returns a Task holding either the signed-in account or an ApiException, which
            // handleSignInResult unpacks.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    /**
     * Loading is shown before the result is unpacked. Each exit hides it again: the ApiException
     * handler, or the end of the request callback.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {

        val layout = findViewById<FrameLayout>(R.id.loading)
        layout.visibility = View.VISIBLE
        overlayView.visibility = View.VISIBLE

        try {
            // getResult throws ApiException when sign-in failed or was cancelled, sending control
            // to the catch block without posting anything.
            val account = completedTask.getResult(ApiException::class.java)

            // A missing token is sent as an empty id_token rather than skipping the request.
            val idToken = account?.idToken ?: ""

            // Cookies are cleared before each login post so that the new session does not carry
            // over an earlier one.
            apiController.clearCookies()

            val postData = mutableMapOf<String, String>()
            postData["cmd"] = "loginWithThirdPartyApp"
            postData["app"] = "google";
            postData["id_token"] = idToken;
            postData["is_dev"] = "true"
            postData["device_type"] = "android"


            apiController.post("openapi", postData, "loginWithGoogle") { response ->
                val res = if (response.isNullOrEmpty()) JSONObject() else JSONObject(response)

                // code stays -1 when errorCode is missing, is not an Int, or the response was
                // empty, and any of these leads to the else branch.
                var code = -1
                try {
                    code = res.get("errorCode") as Int
                } catch (e: Exception) {
                }

                when (code) {
                    0 -> {
                        val userInfo = res.getJSONArray("data").getJSONObject(0)
                        showMainScreen(userInfo.toString())
                    }
                    else -> {
                        val errorMsg = res.get("errorMsg") as String
                        Toast.makeText(this@SignupActivity, errorMsg, Toast.LENGTH_SHORT).show()
                    }
                }

                // Loading is hidden after the branch runs, whether the login succeeded or not.
                val layout = findViewById<FrameLayout>(R.id.loading)
                layout.visibility = View.GONE
                overlayView.visibility = View.GONE
            }

        } catch (e: ApiException) {
            // Only the status code is logged; the user sees no message on this path.
            Log.e("failed code=",e.statusCode.toString())
            val layout = findViewById<FrameLayout>(R.id.loading)
            layout.visibility = View.GONE
            overlayView.visibility = View.GONE
        }
    }

    /**
     * Called from FacebookLoginCallback with the Facebook profile and access token. The response
     * codes are handled as in the Google path, plus code 2.
     */
    internal fun loginWithFacebook(id: String, name: String, email: String, token: String) {

        apiController.clearCookies()

        val layout = findViewById<FrameLayout>(R.id.loading)
        layout.visibility = View.VISIBLE
        overlayView.visibility = View.VISIBLE

        val postData = mutableMapOf<String, String>()
        postData["cmd"] = "loginWithFb"
        postData["email"] = email
        postData["fb_id"] = id
        postData["name"] = name
        postData["token"] = token
        postData["resubmitting"] = "0"

        apiController.post("openapi", postData, "loginWithFb") { response ->

            val json = if (response.isNullOrEmpty()) JSONObject() else JSONObject(response)

            // The same fallback as the Google path applies: a missing, non-Int or empty errorCode
            // leaves -1.
            var code = -1
            try {
                code = json.get("errorCode") as Int
            } catch (e: Exception) {
            }

            when (code) {
                0 -> {
                    val userInfo = json.getJSONArray("data").getJSONObject(0)
                    showMainScreen(userInfo.toString())
                }

                // Code 2 forwards id, name and token, but not email, to FacebookLoginActivity.
                2 -> {
                    val i = Intent(this, FacebookLoginActivity::class.java)
                    i.putExtra("id", id)
                    i.putExtra("name", name)
                    i.putExtra("token", token)
                    startActivity(i)
                }
                else -> {
                    // Falls back to a fixed message when the response has no errorMsg, which also
                    // covers an empty response.
                    val msg = if (json.has("errorMsg"))
                                    json.getString("errorMsg")
                                else
                                    "Unable to login."

                    Toast.makeText(this@SignupActivity, msg , Toast.LENGTH_LONG).show()
                }
            }

            // Loading is hidden after every branch, including the one that starts
            // FacebookLoginActivity.
            layout.visibility = View.GONE
            overlayView.visibility = View.GONE
        }
    }

    /**
     * Takes the first element of the response's data array as a JSON string. The session state
     * goes into Util and shared preferences, and the screen change happens later in
     * fetchFeedLikesListFromServer's callback.
     */
    internal fun  showMainScreen(userDataJson : String){
        val jObj = Util.convertStringToJson(userDataJson)
        val userId = Util.getStringFromJsonObject(jObj,"mongo_id")
        Util.feedUserId = userId
        val firstName = Util.fromHtml(Util.getStringFromJsonObject(jObj,"fname"))
        val lastName = Util.fromHtml(Util.getStringFromJsonObject(jObj,"lname"))
        // The name is joined with one space, so "Ann" and "Lee" give "Ann Lee".
        Util.userName = firstName+" "+lastName
        subscribeToTopic("FARWIDE_COMMON")
        // Starts the likes request. Its callback is what finishes this activity and opens
        // MainActivity.
        fetchFeedLikesListFromServer(userId)
        // cache information
        val sharedPrefsLoginStatus = getSharedPreferences("login-status", MODE_PRIVATE)
        // apply() writes the flag asynchronously, so the call returns without waiting for the
        // write to disk.
        val prefsEditorStatus = sharedPrefsLoginStatus.edit()
        prefsEditorStatus.putBoolean("login-status", true)
        prefsEditorStatus.apply()

        // cache information
        val sharedPrefsUserInfo = getSharedPreferences("user-info", MODE_PRIVATE)
        val prefsEditorInfo = sharedPrefsUserInfo.edit()
        // The raw user JSON is stored unchanged under the "user-info" key.
        prefsEditorInfo.putString("user-info", userDataJson)
        prefsEditorInfo.apply()

    }

    private fun subscribeToTopic(strTopic: String) {
        // Only success is observed; a failed subscription adds no listener and does not block
        // login.
        FirebaseMessaging.getInstance().subscribeToTopic(strTopic)
                .addOnSuccessListener(TopicSuccessListener)
    }

    /**
     * Fills Util's feed and comment like lists from the response. It then opens MainActivity
     * whatever errorCode came back, so a failed request still completes login with the lists left
     * unset.
     */
    private fun fetchFeedLikesListFromServer(userId : String) {
        val feedLikesList = ArrayList<String>()
        val commentLikesList = ArrayList<String>()

        val postUrl = ""
        val postData = mutableMapOf<String, String>()
        postData["cmd"] = "getAllLikesOfUser"
        postData["user_id"] = userId

        apiController.postFeedRequest(postUrl, postData
                , "getAllLikesOfUser") { response ->
            val jObj = Util.convertStringToJson(response)

            // -1 is the fallback when errorCode is absent, which skips the list update.
            val code = Util.getIntFromJsData(jObj, "errorCode", -1)

            if(code == 0) {
                // Reads data.feed_likes. Each element's content is its primitive value as a
                // string.
                val arrFeedLike = Util.getJsonArrayFromJsData(jObj,arrayListOf("data","feed_likes"))
                arrFeedLike.forEach { element ->
                    feedLikesList.add(element.content)
                }
                Util.setFeedLikesList(feedLikesList)

                val arrCommentLike = Util.getJsonArrayFromJsData(jObj,arrayListOf("data","comment_likes"))
                arrCommentLike.forEach { element ->
                    commentLikesList.add(element.content)
                }
                Util.setCommentLikesList(commentLikesList)

            }
            // The intent is built from the application context, and FLAG_ACTIVITY_CLEAR_TOP reuses
            // an existing MainActivity in the task by clearing the activities above it.
            val intent = Intent(this@SignupActivity.applicationContext, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("EXIT", true)
            // finishAffinity closes this activity and those below it with the same affinity, so
            // Back from MainActivity does not return to signup.
            finishAffinity()
            startActivity(intent)
        }
    }
}
