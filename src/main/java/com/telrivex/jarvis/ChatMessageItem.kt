package com.telrivex.jarvis

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One chat bubble: the user's on the right, Adix AI's on the left, with the sent photo's
 *  thumbnail above the text and a PDF card below it when the message carries one. */
@Composable
fun ChatMessageItem(msg: ChatMsg) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = if (msg.user) Arrangement.End else Arrangement.Start) {
        Column(Modifier.widthIn(max = 300.dp)
            .border(1.dp, if (msg.user) neonCyan else neonPurple, RoundedCornerShape(12.dp))
            .background(if (msg.user) Color(0xFF10203F) else Color(0xFF0B1226), RoundedCornerShape(12.dp))
            .padding(10.dp)) {
            msg.image?.let {
                Image(it.asImageBitmap(), "Bheji gayi photo", Modifier.size(120.dp).clip(RoundedCornerShape(8.dp)))
                Spacer(Modifier.height(6.dp))
            }
            Text(msg.text, color = textMain, fontSize = 14.sp)
            msg.pdf?.let {
                Spacer(Modifier.height(8.dp))
                PdfCard(it)
            }
        }
    }
}
