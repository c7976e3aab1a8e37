package io.github.quademex.yichuan.ui.loading

/** Where a ring's label sits relative to the ring. */
enum class RingLabelPlacement { End, Below }
