/*
 * Forwards the picked photo URI to AttachPrep.photo and returns its result unchanged.
 */
package com.telrivex.jarvis

import android.content.Context
import android.net.Uri

internal fun pickPhotoPrepare(ctx: Context, uri: Uri) = AttachPrep.photo(ctx, uri)
