package com.telrivex.jarvis

import java.util.Base64
import org.json.JSONObject

/** A photo or video attachment. */
class AttachMedia(val kind: Kind, val mime: String, val bytes: ByteArray) {
    /** Builds the `inline_data` part carrying the base64-encoded bytes. */
    fun part(): JSONObject = JSONObject().put(
        "inline_data",
        JSONObject().put("mime_type", mime).put("data", Base64.getEncoder().encodeToString(bytes))
    )

    enum class Kind { PHOTO, VIDEO }

    companion object {
        /**
         * Base64 grows data by 4/3. A 13,000,000-byte video encodes to 17,333,336 characters,
         * which leaves room under MAX_REQUEST_BYTES for the rest of the request.
         */
        const val MAX_VIDEO_BYTES = 13_000_000
        const val MAX_REQUEST_BYTES = 19_000_000
        const val BAD_TYPE = "Yeh file type abhi samajh nahi aata. Photo ya mp4 video chuno."
        const val TOO_BIG = "Yeh clip bahut badi hai. Chhoti clip (kuch second) chuno."
        const val RELAY_TEXT_ONLY =
            "Photo/video abhi sirf Adix AI ki apni AI key se jaata hai, relay se nahi."

        val PHOTO_MIMES = setOf("image/jpeg", "image/png", "image/webp", "image/heic", "image/heif")
        val VIDEO_MIMES = setOf("video/mp4", "video/mpeg", "video/mov", "video/avi",
            "video/webm", "video/3gpp", "video/wmv", "video/x-flv", "video/mpg")

        /** Returns a user-facing rejection message, or null if the file is acceptable. */
        fun validate(mime: String?, size: Int, kind: Kind): String? = when {
            // Type is checked before size, so a null or unlisted mime reports BAD_TYPE even for an
            // empty file.
            kind == Kind.PHOTO && mime !in PHOTO_MIMES -> BAD_TYPE
            kind == Kind.VIDEO && mime !in VIDEO_MIMES -> BAD_TYPE
            size <= 0 -> BAD_TYPE
            // Only videos are capped here. A 13,000,001-byte video is TOO_BIG.
            kind == Kind.VIDEO && size > MAX_VIDEO_BYTES -> TOO_BIG
            else -> null
        }

        /** True if the serialized request is within [MAX_REQUEST_BYTES]. */
        fun requestFits(serializedBytes: Int): Boolean = serializedBytes <= MAX_REQUEST_BYTES
    }
}
