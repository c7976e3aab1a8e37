package io.github.quademex.yichuan.view.home

/** 一个音源资料夹的状态：可读、在但读不到、已不存在。 */
enum class DirState { READABLE, UNREADABLE, MISSING }
