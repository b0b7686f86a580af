package com.telrivex.jarvis

import android.content.Context
import android.net.Uri

import java.io.File

// a fresh capture: prepare it then drop the temp file
internal fun takePicPrepare(ctx: Context, camFile: File): Pair<Prepared?, String?> {
  val r = AttachPrep.photo(ctx, Uri.fromFile(camFile))
  // Only after the photo has been read. A false return from delete is ignored.
  camFile.delete()
  return r
}
