/*
 * Hosts one WebView fragment in the content area after readying storage.
 */
package com.selreno.casino.kz.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.selreno.casino.kz.storage.StorageManager
import com.selreno.casino.kz.ui.WebView

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, because restoring saved state there can already rebuild
        // fragments that read storage.
        StorageManager.init(this)
        super.onCreate(savedInstanceState)
        // Skipped on recreation, where the restored fragment would otherwise be doubled.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, WebView()).commit()
        }
    }
}
