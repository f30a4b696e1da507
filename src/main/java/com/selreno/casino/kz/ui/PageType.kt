package com.selreno.casino.kz.ui

enum class PageType(val s: String) {
    NORMAL(""),
    PAYMENT("payment"),
}
