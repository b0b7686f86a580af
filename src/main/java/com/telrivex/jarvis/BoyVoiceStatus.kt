package com.telrivex.jarvis

/**
 * Truthful status of the boy voice for the UI. Pure decision logic so it is
 * testable and so screens cannot drift from what the engine actually chose.
 */
object BoyVoiceStatus {

    enum class State {
        /** The natural downloaded Hindi voice is selected and will play. */
        NEURAL_READY,
        /** Download in progress. */
        DOWNLOADING,
        /** Not yet downloaded; boy voice cannot be guaranteed. */
        NEEDS_DOWNLOAD,
        /** Download failed; boy voice cannot be guaranteed. */
        DOWNLOAD_FAILED,
        /** Only a phone voice labelled male exists; used, but not guaranteed. */
        ANDROID_MALE,
        /** No male Hindi voice can be guaranteed at all. */
        NOT_GUARANTEED
    }

    /**
     * Pure resolver. Neural success is the only "guaranteed boy" state.
     * A merely gender-marked Android voice is reported honestly as such.
     */
    fun state(
        neuralReady: Boolean,
        downloading: Boolean,
        failed: Boolean,
        maleMarkedAndroidVoice: Boolean
    ): State = when {
        // Branch order is the priority. For example, failed together with a male-marked voice
        // gives DOWNLOAD_FAILED, and ready wins over everything. NOT_GUARANTEED is never produced
        // here.
        neuralReady -> State.NEURAL_READY
        downloading -> State.DOWNLOADING
        failed -> State.DOWNLOAD_FAILED
        maleMarkedAndroidVoice -> State.ANDROID_MALE
        else -> State.NEEDS_DOWNLOAD
    }

    /**
     * This must stay exhaustive. It also covers NOT_GUARANTEED, which state() never returns.
     */
    fun message(s: State): String = when (s) {
        State.NEURAL_READY ->
            "Boy ki natural ladke wali awaaz taiyaar hai (Hindi)."
        State.DOWNLOADING ->
            "Boy ki natural awaaz download ho rahi hai (64MB)..."
        State.NEEDS_DOWNLOAD ->
            "Boy ki ladke wali natural awaaz abhi download nahi hui. " +
                "Tab tak jo awaaz chalegi wo ladke ki hone ki guarantee nahi."
        State.DOWNLOAD_FAILED ->
            "Boy ki natural awaaz download nahi ho paayi. " +
                "Tab tak jo awaaz chalegi wo ladke ki hone ki guarantee nahi."
        State.ANDROID_MALE ->
            "Phone ki ek ladke wali awaaz mili hai, wahi chalegi."
        State.NOT_GUARANTEED ->
            "Boy ki awaaz ladke ki hone ki guarantee nahi."
    }

    /** True when a downloadable neural voice still exists to fetch. */
    fun canOfferDownload(s: State): Boolean =
        s == State.NEEDS_DOWNLOAD || s == State.DOWNLOAD_FAILED
}
