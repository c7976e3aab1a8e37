package io.github.quademex.yichuan.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 统一的间距梯度。
 */
internal object YichuanSpace {

    /** 页面水平边距（左右内缩一致） */
    val Page = 20.dp

    /** 屏幕顶部到第一段内容的纵向留白 */
    val PageTop = 16.dp

    /** 最后一段内容到屏幕底部的纵向留白 */
    val PageBottom = 16.dp

    /** 内容区块之间的主要纵向间距 */
    val Section = 14.dp

    /** 卡片 / 行内边距 */
    val Card = 16.dp

    /** 标题文字与紧随正文/item 的间距 */
    val TitleGap = 6.dp

    /** 行内/紧凑间距：chip 行/图标与文字之间等 */
    val Inline = 4.dp
}
