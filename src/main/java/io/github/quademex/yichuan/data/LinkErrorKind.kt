/*
 * Categories carried as LinkParseException.kind to tell link-parsing failures apart.
 */
package io.github.quademex.yichuan.data

/**
 * 链接解析错误分类。
 */
enum class LinkErrorKind {
    NO_URL,

    UNSUPPORTED,

    NETWORK,

    NOT_FOUND,

    PARSE_FAILED,

    CONFIG_MISSING,
}
