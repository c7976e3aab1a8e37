package io.github.quademex.yichuan.view.tools.detail

/** One face of the body box. */
internal class BodyFace(val axis: Int, val sign: Float, val v: IntArray)
