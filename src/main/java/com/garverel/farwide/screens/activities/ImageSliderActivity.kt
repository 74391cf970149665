/*
 * Entry screen that shows a swipeable image slider with a dot indicator, plus login and sign-up
 * buttons that each open their screen with a slide-up transition. When it is launched with the
 * EXIT extra set to true, it finishes itself right after creation.
 */
package com.garverel.farwide.screens.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.garverel.farwide.R
import com.garverel.farwide.screens.adapters.ImageSliderAdapter

class ImageSliderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_slider)
        supportActionBar?.hide()

        setupImageSlider()

        // The slider is built before this check, so an EXIT launch still inflates and sets it up
        // before closing.
        if (this.intent.getBooleanExtra("EXIT", false)) {
            finish()
        }

        findViewById<MaterialButton>(R.id.btnLogin).setOnClickListener {
            val intent = Intent(applicationContext, LoginActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.transition.slide_up, R.transition.slide_down)
        }

        findViewById<MaterialButton>(R.id.btnSignUp).setOnClickListener {
            val intent = Intent(applicationContext, SignupActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.transition.slide_up, R.transition.slide_down)
        }

    }

    private fun setupImageSlider() {
        val imageSliderAdapter = ImageSliderAdapter(this)
        findViewById<ViewPager>(R.id.viewpager).adapter = imageSliderAdapter
        // Passing true keeps the indicator tabs in step when the adapter's data changes.
        findViewById<TabLayout>(R.id.indicator).setupWithViewPager(
            findViewById<ViewPager>(R.id.viewpager),
            true
        )
    }

}
