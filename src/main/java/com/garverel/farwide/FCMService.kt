package com.garverel.farwide

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garverel.farwide.screens.activities.SplashScreen
import timber.log.Timber

/**
 * Receives FCM messages and registration tokens, and reports token changes to the backend through
 * api_v2.
 */
class FCMService : FirebaseMessagingService() {
    private val service = BackendApiHandler()
    private val apiController=BackendAPIController(service)
    companion object{
        private val TAG = "MyFirebaseMsgService"
    }
    /**
     * Only a non-empty data payload schedules background work. A notification payload's body is
     * shown as a notification (in the background the system shows it without calling this).
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.e("FCM Notification Received:: %s",remoteMessage?.from.toString())

        remoteMessage?.notification?.let {
            Timber.e("FCM Message Notification Body::: %s",it.body)
        }

        // Check if message contains a data payload.
        if (remoteMessage?.data?.isNotEmpty() == true) {
            Timber.e("FCM Notification Data:: %s",remoteMessage.data.toString())
            scheduleJob()
        }

        // Check if message contains a notification payload.
        remoteMessage?.notification?.let {
            Log.d(TAG, "FCM Message Notification Body: ${it.body}")
            it.body?.let { body -> sendNotification(body) }
        }
    }

    /**
     * Called when the FCM registration token is updated or initially generated.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "FCM Refreshed token")

        sendRegistrationToServer(token)
    }

    /**
     * Schedule async work using WorkManager.
     */
    private fun scheduleJob() {
        // A one-time request with no constraints. Each data message enqueues a new one.
        val work = OneTimeWorkRequest.Builder(FCMWorker::class.java).build()
        WorkManager.getInstance().beginWith(work).enqueue()
    }

    private fun handleNow() {
        Log.d(TAG, "FCM Short lived task is done.")
    }

    /**
     * Sends the token to the backend (adding it or replacing the stored one) and stores it locally.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String) {
        Log.d(TAG, "FCM sendRegistrationTokenToServer()")
        // The preferences file and its single key both use the name fcm-token.
        val shared = getSharedPreferences("fcm-token", Context.MODE_PRIVATE);
        // Stored only when the server took it, so a failed send is retried.
        val storeWhenTaken = { reply: String ->
            if (Util.getIntFromJsData(Util.convertStringToJson(reply), "errorCode", -1) == 0) {
                val editor: SharedPreferences.Editor = shared.edit()
                editor.putString("fcm-token", token)
                editor.apply()
            }
        }
        // A stored token means the device registered before, so the backend gets an update that
        // pairs the old and new tokens. Without one, it gets a fresh add with the device model and
        // OS.
        if(shared.contains("fcm-token")){
            val old_fcm_token = shared.getString("fcm-token", "")!!
            // An unchanged token sends no request.
            if(!old_fcm_token.contentEquals(token)) {
                val params: MutableMap<String, String> = mutableMapOf()
                params["cmd"] = "updatePNToken"
                params["old_fcm_token"] = old_fcm_token
                params["new_fcm_token"] = token
                apiController.post("api_v2", params, "updatePNToken", storeWhenTaken)
            }

        }else {
            val params: MutableMap<String, String> = mutableMapOf()
            params["cmd"] = "addPNToken"
            params["fcm_token"] = token
            params["device"] = Build.MODEL
            params["os"] = "android"
            apiController.post("api_v2", params, "addPNToken", storeWhenTaken)
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(messageBody: String) {
        val intent = Intent(this, SplashScreen::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT)

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.farwide_logo)
            .setContentTitle(getString(R.string.fcm_message))
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId,
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // With a fixed ID of 0, each new notification replaces the one before it.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

}
