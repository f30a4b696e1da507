/*
 * Pairs each page kind with a URL part; NORMAL's is empty.
 */
package com.selreno.casino.kz.ui

enum class PageType(val urlPart: String) {
    NORMAL(""),
    PAYMENT("payment"),
}
