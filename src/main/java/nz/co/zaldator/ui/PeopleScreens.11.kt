package nz.co.zaldator.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import kotlin.text.trim

// The AddSite form: a domain text field, an include-subdomains checkbox and
// an add button that hands the trimmed domain on and clears the field.
@Composable
private fun AddSite(busy: Boolean, onAdd: (domain: String, includeSubdomains: Boolean) -> Unit) {
    var domain by remember { mutableStateOf("") }
    // Starts checked, so subdomains are included unless the user unticks it.
    var includeSubs by remember { mutableStateOf(true) }
    Column {
        OutlinedTextField(
            value = domain,
            onValueChange = { domain = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("example.com") },
            label = { Text("Add a protected site") },
            singleLine = true,
            textStyle = domainStyle,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = includeSubs, onCheckedChange = { includeSubs = it })
            // Weight 1f takes the spare width, pushing the button to the row's end.
            Text(
                "Include its subdomains",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Enabled only when the text isn't all whitespace and busy is false, so onAdd never
            // receives an empty trimmed domain. The field clears after adding, but the checkbox
            // keeps its value for the next site.
            Button(onClick = { onAdd(domain.trim(), includeSubs); domain = "" },
                   enabled = domain.isNotBlank() && !busy) { Text("Add site") }
        }
    }
}
