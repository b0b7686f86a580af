/*
 * Forwards the picked video URI to AttachPrep.video and returns its result unchanged.
 */
package com.telrivex.jarvis

import android.content.Context
import android.net.Uri

internal fun pickVideoPrepare(ctx: Context, uri: Uri) = AttachPrep.video(ctx, uri)
