package io.github.quademex.yichuan.data

/** 解析结果：一条分享链接实际解出来的内容（标题 / 作者 / 封面 / 一串可下载的文件）。 */
data class ParsedLink(
    val platform: LinkPlatform,
    val title: String,
    val author: String,
    /** 这条作品实际有的可下载文件。 */
    val media: List<ParsedMedia>,
    /** 封面地址。 */
    val cover: String,
) {

    /* 视频链接：第一个「视频」文件的地址（没有就空串）。只认视频，音频等不算 */
    val videoUrl: String
        get() = media.firstOrNull { it.kind == MediaKind.Video }?.url.orEmpty()

    /* 除视频以外的媒体 */
    val visuals: List<ParsedMedia>
        get() = media.filter { it.kind != MediaKind.Video }

    /* 是否带有视频文件 */
    fun isVideo(): Boolean = videoUrl.isNotEmpty()
}
