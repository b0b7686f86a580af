// Stand-in for CameraX's resolution selection (androidx.camera.core.resolutionselector): the two
// aspect-ratio strategies CameraScreen picks from and the selector that carries one to a use case.
package androidx.camera.core.resolutionselector

class AspectRatioStrategy private constructor(internal val ratioNum: Int, internal val ratioDen: Int) {
    companion object {
        @JvmField val RATIO_4_3_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy(4, 3)
        @JvmField val RATIO_16_9_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy(16, 9)
    }
}

class ResolutionSelector private constructor(val aspectRatioStrategy: AspectRatioStrategy?) {
    class Builder {
        private var strategy: AspectRatioStrategy? = null
        fun setAspectRatioStrategy(strategy: AspectRatioStrategy) = apply { this.strategy = strategy }
        fun build() = ResolutionSelector(strategy)
    }
}
