package com.telrivex.jarvis

import android.graphics.Bitmap

/** Attachment media together with an optional thumbnail. */
class Prepared(val media: AttachMedia, val thumb: Bitmap?)
