/*
 * Kinds of parsed media; saving picks the folder and the Referer by kind.
 */
package io.github.quademex.yichuan.data

enum class MediaKind { Video, Image, Animated }
