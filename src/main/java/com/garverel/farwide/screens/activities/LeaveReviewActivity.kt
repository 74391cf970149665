/*
 * Screen that shows the leave-review layout with the action bar hidden; tapping the close view
 * finishes it.
 */
package com.garverel.farwide.screens.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garverel.farwide.R

class LeaveReviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leave_review)
        // Requires the theme to supply an action bar, since the !! throws when there is none.
        supportActionBar!!.hide()

        findViewById<TextView>(R.id.closeReview).setOnClickListener {
            finish()
        }

    }

}
