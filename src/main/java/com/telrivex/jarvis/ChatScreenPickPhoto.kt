/*
 * Prepares a picked photo on the IO dispatcher, then hands the result and the caller's state
 * holders to takeAttach.
 */
package com.telrivex.jarvis

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickPhotoAttach(ctx: Context, uri: Uri, attachBusy: MutableState<Boolean>, attach: MutableState<Prepared?>, status: MutableState<String>) {
  // withContext resumes in the caller's context before takeAttach runs.
  val r = withContext(Dispatchers.IO) { pickPhotoPrepare(ctx, uri) }
  takeAttach(attachBusy, attach, status, r)
}
