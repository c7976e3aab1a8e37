package io.github.quademex.yichuan.data

/** 解析失败。[kind] 用来区分错误类型，[message] 是错误描述。 */
class LinkParseException(val kind: LinkErrorKind, override val message: String) : Exception(message)
