/*
 * Holds composable lambdas used by the app's Glance widgets, each built once as a field of this
 * object. One stacks a heart glyph and a hint line in a column, one wraps the power widget's
 * content, and one lays out three power buttons in a row.
 */
package com.braratia.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

object ComposableSingletonsBraraTiaWidgetsKt {
  /**
   * Runs in a column scope, so the spacer sets a 5 dp vertical gap between the glyph and the hint.
   */
  internal val favoritesHint: @Composable ColumnScope.() -> Unit = {
    Text(text = "♡", style = TextStyle(color = cyan, fontWeight = FontWeight.Bold))
    Spacer(modifier = GlanceModifier.height(5.dp))
    Text(text = "Heart modes in the app to pin them here.", style =
        TextStyle(color = muted, fontWeight = FontWeight.Medium))
  }
  internal val powerWidgetContent: @Composable () -> Unit = {
    PowerWidgetContent()
  }
  /**
   * Every button gets defaultWeight, so the three share the row width equally once the two 7 dp
   * gaps are taken out.
   */
  internal val powerButtonRow: @Composable RowScope.() -> Unit = {
    PowerButton("☀ Wake", "wake", cyan, GlanceModifier.defaultWeight())
    Spacer(modifier = GlanceModifier.width(7.dp))
    PowerButton("☾ Sleep", "sleep", violet, GlanceModifier.defaultWeight())
    Spacer(modifier = GlanceModifier.width(7.dp))
    PowerButton("⏻ Off", "shutdown", danger, GlanceModifier.defaultWeight())
  }
}
