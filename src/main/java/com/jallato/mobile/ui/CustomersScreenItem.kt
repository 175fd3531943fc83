/*
 * Renders one contact as a full-width card with a text column on the left and a single action
 * button on the right. The text comes from contactDisplayName, contactPhoneDetailLines (which also
 * needs the view model) and contactOrigin. The button either passes the contact to the caller's
 * dial callback or writes it into the shared detail state, which the caller reads.
 */
package com.jallato.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jallato.mobile.AppViewModel
import com.jallato.mobile.cloud.OutboundContact

// One row of the customers list: while picking it offers a call, otherwise it opens the detail view.
@Composable
internal fun CustomersScreenItem(
  vm: AppViewModel,
  c: OutboundContact,
  picking: Boolean,
  dial: (OutboundContact) -> Unit,
  detail: MutableState<OutboundContact?>,
) {
  Card(
    Modifier
      .fillMaxWidth(),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
  ) {
    Row(
      Modifier.padding(10.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The weight gives this column all the width the button leaves, so the button keeps its
      // size. Each line is cut to one line with an ellipsis rather than wrapping.
      Column(Modifier.weight(1f)) {
        Text(
          contactDisplayName(c),
          fontWeight = FontWeight.SemiBold,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis
        )
        // The phone line is always shown, even when it is empty.
        val (phone, whatsapp) = contactPhoneDetailLines(vm, c)
        Text(
          phone,
          style = MaterialTheme.typography.bodySmall,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis
        )
        // An empty WhatsApp string hides the line, so the card stays shorter.
        if (whatsapp.isNotEmpty()) {
          Text(
            whatsapp,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
          )
        }
        val origin = contactOrigin(c)
        // The origin line follows the same rule and is skipped when empty.
        if (origin.isNotEmpty()) {
          Text(
            origin,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
          )
        }
      }
      // Only one of the two buttons is ever shown, chosen by picking.
      if (picking) {
        TextButton(onClick = { dial(c) }) { Text("Kõne") }
      } else {
        // Setting detail to this contact lets whoever observes that state recompose and show the
        // details.
        FilledTonalIconButton(
          onClick = { detail.value = c },
          modifier = Modifier.size(40.dp)
        ) {
          Icon(Icons.Outlined.Info, contentDescription = "Lisainfo", tint = Ink)
        }
      }
    }
  }
}
