package com.telrivex.jarvis

import android.graphics.Bitmap
import java.io.File

// data class (carries File/Bitmap).
data class ChatMsg(val user: Boolean, val text: String, val pdf: File? = null, val image: Bitmap? = null)
