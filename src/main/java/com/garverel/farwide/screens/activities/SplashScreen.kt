/*
 * Runs the launch screen: onCreate shows the splash layout and posts mRunnable to run after
 * SPLASH_DELAY. When it fires, mRunnable requests the app configuration without waiting for it and
 * reads the stored login flag. A logged-out user goes straight to ImageSliderActivity. A logged-in
 * user triggers a chain of requests instead: the profile is fetched and its fields stored in Util
 * and shared preferences, then the user's likes are fetched, and only then does MainActivity open.
 * onDestroy cancels the delayed runnable if the screen is torn down before it fires.
 */
package com.garverel.farwide.screens.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.content
import timber.log.Timber

class SplashScreen : AppCompatActivity() {

    /**
     * Delay in milliseconds before mRunnable runs, so 500 keeps the splash visible for half a
     * second.
     */
    private val SPLASH_DELAY: Long = 500
    /**
     * Stays null until onCreate creates it; onDestroy uses it to cancel the pending runnable.
     */
    private var mDelayHandler: Handler? = null

    private val service = BackendApiHandler()
    /**
     * All backend calls from this screen go through this controller, which wraps its own
     * BackendApiHandler instance.
     */
    private val apiController = BackendAPIController(service)


    private val mRunnable: Runnable = Runnable {
        // If the activity is already finishing when the delay ends, for example after the user
        // backed out, no request or navigation is started.
        if (!isFinishing) {
            // Fired without waiting; navigation below can happen before the configuration arrives
            // and is saved.
            loadAppConf()
            val sharedPreference =  getSharedPreferences("login-status", Context.MODE_PRIVATE)
            // The flag defaults to false when it has never been written, so a first launch always
            // goes to the image slider.
            val loginStatus = sharedPreference.getBoolean("login-status", false)
            if(loginStatus)
                fetchUserProfileData()
            else{
                val intent = Intent(applicationContext, ImageSliderActivity::class.java)
                startActivity(intent)
                // Finishing removes the splash from the back stack, so Back from the next screen
                // does not return here.
                finish()
            }
        }
    }

    /**
     * Stores the configuration string under "app-conf" only when the callback delivers a non-empty
     * value. A null or empty response leaves any previously stored configuration untouched.
     */
    private fun loadAppConf() {
        apiController.getAppConf {
            if(!it.isNullOrEmpty()) {
                val sharedPref = getSharedPreferences("app-conf", Context.MODE_PRIVATE)
                with(sharedPref.edit()){
                    putString("app-conf", it)
                    apply()
                    commit()
                }
            }
        }
    }

    /**
     * Requests the Firebase instance ID asynchronously; if the task fails, its exception is logged
     * and the listener returns early.
     */
    private fun initFCM() {
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Timber.e(task.getException())
                    return@OnCompleteListener
                }

                val token = task.result?.token
                if(!token.isNullOrEmpty()) {
                    Timber.e(task.getException())
                }
            })

    }

    /**
     * Posts getAllLikesOfUser for the given user and copies the string contents of data.feed_likes
     * and data.comment_likes into Util. Both lists are replaced only when errorCode is 0.
     */
    private fun fetchFeedLikesListFromServer(userId: String) {

        val feedLikesList: ArrayList<String> = ArrayList()
        val commentLikesList: ArrayList<String> = ArrayList()
        apiController.postFeedRequest(
            "", mutableMapOf("cmd" to "getAllLikesOfUser", "user_id" to userId),
            "getAllLikesOfUser") { result_data ->

            val jsonData = Util.convertStringToJson(result_data)
            // A response without errorCode yields -1, so it is treated as a failure and the cached
            // like lists are not replaced.
            val errorCode = Util.getIntFromJsData(jsonData, "errorCode", -1)
            val path = arrayListOf("data", "feed_likes")
            if (errorCode == 0) {
                for (element in Util.getJsonArrayFromJsData(jsonData, path)) {
                    feedLikesList.add(element.content)
                }
                Util.setFeedLikesList(feedLikesList)

                val comment_path = arrayListOf("data", "comment_likes")
                for (element in Util.getJsonArrayFromJsData(jsonData, comment_path)) {
                    commentLikesList.add(element.content)
                }
                Util.setCommentLikesList(commentLikesList)

            }


            // MainActivity opens whether or not the like request succeeded, so a failed like fetch
            // never blocks startup.
            val intent = Intent(applicationContext, MainActivity::class.java)
            startActivity(intent)
            finish()


        }


    }
    /**
     * Last step before navigation for a logged-in user. It treats the first element of the
     * response's data array as the current user's record.
     */
    private fun fetchUserProfileData() {
        apiController.post(
            "api_v2", mutableMapOf("cmd" to "getUserProfileDetails"),
            "userProfile"
        ) { result_data ->

            val jsonData = Util.convertStringToJson(result_data)
            val data = Util.getJsonArrayFromJsData(jsonData, "data")
            // An empty data array means no profile came back, so the user is sent to the
            // logged-out path.
            if (data.isNotEmpty()) {
                val userJsonObject = data.get(0).jsonObject
                val userInfoSharedPref =
                    getSharedPreferences("user-info", Context.MODE_PRIVATE).edit()
                // This id is what the like request below is keyed on.
                val userId = Util.getStringFromJsonObject(userJsonObject, "mongo_id")
                val userSeq = Util.getStringFromJsonObject(userJsonObject, "user_seq")
                val firstName =
                    Util.fromHtml(Util.getStringFromJsonObject(userJsonObject, "fname"))
                val lastName = Util.fromHtml(Util.getStringFromJsonObject(userJsonObject, "lname"))

                //Save user infomation to the shared pref.
                Util.userSeq = userSeq
                // Joined with one space, for example first name "Ann" and last name "Lee" give
                // "Ann Lee".
                val userName = "${firstName} ${lastName}"
                Util.userName = userName
                Util.feedUserId = userId

                userInfoSharedPref.putString(
                    "user-info",
                    userJsonObject.toString()
                )
                // The whole user JSON object is saved as one string under "user-info"; apply
                // writes it asynchronously.
                userInfoSharedPref.apply()

                // Runs only after the profile arrives, because it needs userId; it also performs
                // the final navigation to MainActivity.
                fetchFeedLikesListFromServer(userId)
            }
            else {
                val intent = Intent(applicationContext, ImageSliderActivity::class.java)
                startActivity(intent)
                finish()
            }
        }

    }

    /**
     * Immersive flags are reapplied every time the window regains focus, so the bars are hidden
     * again after a dialog or another window has shown them.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.apply {
            systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    // Hide the nav bar and status bar
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_screen)
        //Initialize the Handler
        mDelayHandler = Handler()

        //Navigate with delay
        mDelayHandler?.postDelayed(mRunnable, SPLASH_DELAY)
    }

    public override fun onDestroy() {
        if (mDelayHandler != null) {
            // Removing the callback prevents navigation from an activity that has already been
            // destroyed when that happens within the delay.
            mDelayHandler?.removeCallbacks(mRunnable)
        }
        super.onDestroy()
    }
}
