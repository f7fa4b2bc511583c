/*
 * Renders a PIN field and a confirmation field, each keeping only digits and at most six
 * characters, with an error line below them when err holds text. All state is owned by the caller
 * through MutableState values. This composable writes pin and pin2 on each edit and only reads
 * err; it never compares the two entries or sets err itself.
 */
package com.brironor.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brironor.app.R

@Composable
internal fun PinFields(pin: MutableState<String>, pin2: MutableState<String>, err: MutableState<String?>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Filtering comes before take, so pasting "12-34 5678" stores "123456": non-digits are
        // dropped first, then the first six digits are kept.
        OutlinedTextField(
            value = pin.value,
            onValueChange = { input -> pin.value = input.filter(Char::isDigit).take(6) },
            label = { Text(stringResource(R.string.pin)) }, singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = pin2.value,
            onValueChange = { input -> pin2.value = input.filter(Char::isDigit).take(6) },
            label = { Text(stringResource(R.string.pin_confirm)) }, singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
        // When err is null, neither the spacer nor the text is composed, so no gap appears below
        // the fields.
        err.value?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
