/*
 * Stateless Compose building blocks for feature screens: a header with a back control, a styled
 * text field, a filled button and a selectable chip. Each draws what the caller passes and reports
 * taps or edits through callbacks, so the caller owns the text value and the selection and must
 * recompose with new values for changes to show.
 */
package com.telrivex.jarvis

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The subtitle is emitted after the Row, not inside it, so it sits below the title only when the
 * caller places this in a Column. A blank or whitespace-only subtitle draws nothing.
 */
@Composable
fun FeatureHeader(title: String, subtitle: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Because clickable follows padding, only the area inside the padding reacts to taps, not
        // the whole bordered box.
        Text(
            "<",
            modifier = Modifier
                .border(1.dp, neonPurple, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 3.dp)
                .clickable { onBack() },
            color = neonCyan,
            fontSize = 18.sp
        )
        Spacer(Modifier.width(8.dp))
        Text(title, color = textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
    if (subtitle.isNotBlank()) {
        Text(subtitle, color = textDim, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 14.dp))
    }
}

@Composable
fun FeatureField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false
) {
    // Password mode masks the characters, asks for a password keyboard without autocorrect and
    // limits input to one line. Otherwise input may span up to three lines.
    val transform = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None
    val options = if (isPassword) KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrect = false)
    else KeyboardOptions.Default
    // The container uses the same fill whether focused or not, matching the panel color below.
    TextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        placeholder = { Text(placeholder, color = textDim, fontSize = 13.sp) },
        visualTransformation = transform,
        keyboardOptions = options,
        maxLines = if (isPassword) 1 else 3,
        colors = TextFieldDefaults.colors(
            focusedTextColor = textMain,
            unfocusedTextColor = textMain,
            focusedContainerColor = Color(0xFF0B1226),
            unfocusedContainerColor = Color(0xFF0B1226)
        )
    )
}

@Composable
fun FeatureButton(label: String, color: Color = neonCyan, onClick: () -> Unit) {
    // Here clickable comes before padding, so the whole filled area, padding included, is
    // tappable. The label is drawn in bgDark over the fill color.
    Text(
        label,
        modifier = Modifier.background(color, RoundedCornerShape(8.dp)).clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = bgDark,
        fontSize = 13.sp
    )
}

// Panel fill behind list rows and the bright text drawn on it.
val panel = Color(0xFF0B1226)
val textHi = Color.White

/**
 * The border is applied first and clickable before padding, so taps anywhere inside the border
 * register.
 */
@Composable
fun FeatureChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip gets a cyan border and text; the others stay dim.
    Text(
        label,
        modifier = Modifier.border(1.dp, if (selected) neonCyan else neonPurple.copy(alpha = .4f), RoundedCornerShape(8.dp))
            .clickable { onClick() }.padding(horizontal = 8.dp, vertical = 5.dp),
        color = if (selected) neonCyan else textDim,
        fontSize = 12.sp
    )
}
