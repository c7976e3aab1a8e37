package io.github.quademex.yichuan.data

/** 笔记里的"整块分组"：一个标题（可选）+ 这块自己的扁平项目表 */
data class NotesSection(val title: String?, val items: List<String>)
