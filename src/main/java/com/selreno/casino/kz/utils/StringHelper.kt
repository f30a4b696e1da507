/*
 * Holds two fixed string constants, each reached through its enum entry.
 */
package com.selreno.casino.kz.utils

enum class StringHelper(val str: String) {
    UA("; wv"),
    FB_ERROR("fb://"),
}
