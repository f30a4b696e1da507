/*
 * Wraps the inflated settings layout and exposes its views as typed fields, built only through
 * inflate.
 */
package com.selreno.casino.kz.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.selreno.casino.kz.R

// The view binding of res/layout/fragment_settings.xml, as the Android build would generate it
class FragmentSettingsBinding private constructor(
    val root: ConstraintLayout,
    val clStr: ConstraintLayout,
    val flStr: FrameLayout,
    val pgCircleStr: ProgressBar,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): FragmentSettingsBinding {
            // Inflated with no parent, so the caller must attach the returned root itself.
            val root = inflater.inflate(R.layout.fragment_settings, null, false) as ConstraintLayout
            // The root fills both root and clStr; the !! make a layout lacking fl_str or
            // pg_circle_str fail here at inflation rather than later.
            return FragmentSettingsBinding(root, root, root.findViewById(R.id.fl_str)!!, root.findViewById(R.id.pg_circle_str)!!)
        }
    }
}
