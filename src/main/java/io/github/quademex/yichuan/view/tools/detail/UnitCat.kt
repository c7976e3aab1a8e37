/*
 * Lists unit categories, each with a label, its units and an optional note; every UnitDef converts
 * values to and from its category's anchor unit.
 */
package io.github.quademex.yichuan.view.tools.detail

/**
 * 预制分类：
 * - 每类一个参考单位，其他单位换到参考单位 Double 往返
 * - 温度走函数对子，不走系数（它是这表里唯一有偏移量的）
 */
internal enum class UnitCat(val label: String, val units: List<UnitDef>, val note: String?) {
    Length(
        "长度", listOf(
            lin("mm", 0.001), lin("cm", 0.01), lin("m", 1.0), lin("km", 1000.0),
            lin("英寸", 0.0254), lin("英尺", 0.3048), lin("码", 0.9144),
            lin("英里", 1609.344), lin("海里", 1852.0),
        ), null
    ),
    /**
     * 斤 and 两 are 0.5 and 0.05 against the kg factor of 1.0, so 1 斤 equals 10 两.
     */
    Mass(
        "质量", listOf(
            lin("g", 0.001), lin("kg", 1.0), lin("吨", 1000.0),
            lin("两", 0.05), lin("斤", 0.5), lin("盎司", 0.028349523125), lin("磅", 0.45359237),
        ),
        "「斤 / 两」用的是大陆市制（1 斤 = 500 g）。台湾、港澳的斤是 600 g，不通用。"
    ),
    /**
     * 212 °F gives (212 − 32) × 5/9 = 100 on the °C anchor, and K's fromBase turns that into
     * 373.15.
     */
    Temperature(
        "温度", listOf(
            UnitDef("°C", { it }, { it }),
            UnitDef("°F", { (it - 32) * 5.0 / 9.0 }, { it * 9.0 / 5.0 + 32 }),
            UnitDef("K", { it - 273.15 }, { it + 273.15 }),
        ),
        "温度是这里唯一带偏移量的换算 —— 长度「0 米 = 0 英寸」，温度不行：0 °C = 32 °F = 273.15 K。"
    ),
    /**
     * 1 TB is 1e12 B, and dividing by GiB's 1024³ = 1073741824 gives about 931.3, the figure in
     * the note.
     */
    Data(
        "数据", listOf(
            lin("B", 1.0), lin("KB", 1e3), lin("MB", 1e6), lin("GB", 1e9), lin("TB", 1e12),
            lin("KiB", 1024.0), lin("MiB", 1024.0 * 1024), lin("GiB", 1024.0 * 1024 * 1024),
        ),
        "KB/MB/GB 按 1000 进制，KiB/MiB/GiB 按 1024 进制。硬盘厂按前者标容量、操作系统按后者显示，" +
                "这就是「买 1 TB 到手只剩 931 GB」的全部原因 —— 没有缩水。"
    ),
    Area(
        "面积", listOf(
            lin("m²", 1.0), lin("km²", 1e6), lin("公顷", 1e4), lin("亩", 2000.0 / 3),
            lin("平方英尺", 0.09290304), lin("平方英里", 2.589988110336e6),
        ),
        "1 亩 = 2000/3 m² ≈ 666.67 m² —— 口算「平方米除以 666 得亩」的由来。"
    ),
}
