/*
 * Inflates the password reset layout and looks up its three required views in nested steps,
 * stopping at the first one missing. When all three are found, it wraps the root and views in a
 * LocationDispatcher, sets the content, and attaches the insets handler and two click listeners. A
 * missing view throws with that view's resource name, so binding is assigned only on the success
 * path.
 */
package com.obdavio.qinghuan.auth

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.auth.PasswordResetClickListener
import binding.ViewFinder
import com.obdavio.qinghuan.R
import app.insets.WindowInsetsListener
import telsavik.LocationDispatcher
import androidx.core.view.ViewCompat
import app.util3.EdgeToEdgeHelper

class PasswordResetActivity : AppCompatActivity() {

    /**
     * lateinit: assigned only when all three views are found, so reading it before onCreate
     * succeeds throws.
     */
    lateinit var binding: LocationDispatcher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        EdgeToEdgeHelper.applyEdgeToEdge(window, false)
        // A null parent with attachToRoot false leaves the tree unattached until setContentView.
        val view = layoutInflater.inflate(R.layout.activity_password_reset, null, false)
        // Each required view is looked up in turn; the last id tried names the missing one.
        var missingId = R.id.backButton
        val backButton: TextView? = ViewFinder.findChildView(view, R.id.backButton)
        if (backButton != null) {
            missingId = R.id.contactSupportButton
            val contactSupportButton: TextView? = ViewFinder.findChildView(view, R.id.contactSupportButton)
            if (contactSupportButton != null) {
                missingId = R.id.resetScroll
                val resetScroll: ScrollView? = ViewFinder.findChildView(view, R.id.resetScroll)
                if (resetScroll != null) {
                    // The layout root must be a FrameLayout, otherwise this cast throws
                    // ClassCastException.
                    val root = view as FrameLayout
                    binding = LocationDispatcher(root, backButton, contactSupportButton, resetScroll)
                    setContentView(root)
                    // Insets go to the scroll view rather than the root, so only the scrolling
                    // content is padded.
                    ViewCompat.setOnApplyWindowInsetsListener(binding.resetScroll, WindowInsetsListener(6))
                    // The indices 0 and 1 give the two buttons distinct PasswordResetClickListener
                    // instances.
                    binding.backButton.setOnClickListener(PasswordResetClickListener(this, 0))
                    binding.contactSupportButton.setOnClickListener(PasswordResetClickListener(this, 1))
                    return
                }
            }
        }
        // If contactSupportButton is absent, missingId still holds its id, and getResourceName
        // returns the "package:id/contactSupportButton" form used in the message.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }
}
