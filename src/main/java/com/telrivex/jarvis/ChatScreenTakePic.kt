/*
 * Prepares a camera capture file on the IO dispatcher, then hands the result and state holders to
 * takeAttach.
 */
package com.telrivex.jarvis

import android.content.Context

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun takePicAttach(ctx: Context, camFile: File, attachBusy: MutableState<Boolean>, attach: MutableState<Prepared?>, status: MutableState<String>) {
  // takePicPrepare deletes camFile once preparation returns.
  val r = withContext(Dispatchers.IO) { takePicPrepare(ctx, camFile) }
  takeAttach(attachBusy, attach, status, r)
}
