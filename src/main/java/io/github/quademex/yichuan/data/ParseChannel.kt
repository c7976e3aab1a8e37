/*
 * Names the three parse channels, each carrying a Chinese display label.
 */
package io.github.quademex.yichuan.data

/**
 * 解析通道：自动、平台直连或自定义接口。
 */
enum class ParseChannel(val label: String) {

    Auto("自动"),

    Native("平台直连"),

    Custom("自定义接口");
}
