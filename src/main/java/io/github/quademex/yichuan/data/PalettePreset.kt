/*
 * Lists the theme palettes a user can pick, each with a Chinese label, a one-line note and an
 * optional ARGB seed colour; Default has no seed and keeps the built-in scheme.
 */
package io.github.quademex.yichuan.data

/**
 * 调色盘预设：用户挑一个，主题就换色；不挑就是 [Default]，项目自带的 M3 基线配色。
 */
enum class PalettePreset(
    /* 中文名 */
    val label: String,
    /* 一句人话：这个色好在哪儿 */
    val note: String,
    /* 种子色（ARGB）。null = 不用 seed，走默认配色 */
    val seed: Int?,
) {

    Default(
        label = "默认",
        note = "项目自带的 M3 基线配色，中性偏紫。不动它就是升级前的样子。",
        seed = null,
    ),

    /**
     * The literal exceeds Int range, so Kotlin types it as Long; toInt() keeps its low 32 bits, an
     * opaque ARGB value stored as a negative Int.
     */
    Blue(
        label = "易川蓝",
        note = "和应用图标同源的蓝。整套偏冷，蓝底白字对比度最好。",
        seed = 0xFF1565C0.toInt(),
    ),

    Teal(
        label = "蟹青",
        note = "偏青的蓝绿。比蓝色收一点，长时间看最不累。",
        seed = 0xFF00696E.toInt(),
    ),

    Green(
        label = "竹青",
        note = "黄绿方向的青。M3 会把它的 chroma 抬高一点，比种子色更亮。",
        seed = 0xFF2E7D32.toInt(),
    ),

    Purple(
        label = "藤紫",
        note = "紫。和「默认」的偏紫基线最接近，但饱和得多。",
        seed = 0xFF6A1B9A.toInt(),
    ),

    Amber(
        label = "赭石",
        note = "橙棕。浅色模式下配白底最暖，深色模式下容易显得发黄。",
        seed = 0xFFA15C00.toInt(),
    ),

    Rose(
        label = "胭脂",
        note = "偏品红。注意别和 `error` 的红混淆 —— 那一支是固定的，不跟着预设走。",
        seed = 0xFFC2185B.toInt(),
    );
}
