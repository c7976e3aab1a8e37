/*
 * A labelled unit with functions mapping values to and from the anchor.
 */
package io.github.quademex.yichuan.view.tools.detail

internal class UnitDef(
    val label: String,
    /** 到锚点 */ val toBase: (Double) -> Double,
    /** 从锚点 */ val fromBase: (Double) -> Double,
)
