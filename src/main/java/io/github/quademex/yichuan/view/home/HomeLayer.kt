package io.github.quademex.yichuan.view.home

/** Which full-screen layer of the home screen is on top. */
internal enum class HomeLayer { List, Why, Player }
