/*
 * Keeps app settings in a private preferences file and reads the backend address from resources;
 * init must run before any member is used, or the lateinit fields throw.
 */
package com.selreno.casino.kz.storage

import android.content.Context
import android.content.SharedPreferences
import com.selreno.casino.kz.R

object StorageManager {
    private lateinit var prefs: SharedPreferences

    lateinit var backendUrl: String
        private set

    /**
     * Empty string until a page is stored.
     */
    var firstOpen: String
        get() = prefs.getString("firstOpen", "")!!
        set(value) = prefs.edit().putString("firstOpen", value).apply()

    /**
     * Reads 0 until first written.
     */
    var firstOpenCounter: Int
        get() = prefs.getInt("firstOpenCounter", 0)
        set(value) = prefs.edit().putInt("firstOpenCounter", value).apply()

    fun init(context: Context) {
        prefs = context.getSharedPreferences("storage", Context.MODE_PRIVATE)
        backendUrl = context.getString(R.string.backend_url)
    }
}
