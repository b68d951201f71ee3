/*
 * Renders two Glance home-screen widgets. One lists up to three routines, each with run and switch
 * buttons. The other offers wake, sleep and shut-down controls. Both wrap their content in
 * WidgetSurface with a WidgetHeader on top and read LocalSize to pick a compact layout below 220dp
 * width. Every tap runs WidgetActionCallback with an action string under actionKey, and routine
 * buttons also put the routine name under routineKey.
 */
package com.braratia.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import com.braratia.app.R
import com.braratia.app.model.Routine

/**
 * Action values set here are "run", "switch", "wake", "sleep" and "shutdown". Only WidgetButton
 * fills routineKey; power taps carry actionKey alone.
 */
internal val actionKey = ActionParameters.Key<String>("action")
internal val routineKey = ActionParameters.Key<String>("routine")

/**
 * background and panel are used only in this file, while the text and accent colors are internal
 * so other files in the package can reuse them.
 */
private val background = ColorProvider(R.color.widget_background)
private val panel = ColorProvider(R.color.widget_panel)
internal val foreground = ColorProvider(R.color.widget_foreground)
internal val muted = ColorProvider(R.color.widget_muted)
internal val cyan = ColorProvider(R.color.widget_cyan)
internal val violet = ColorProvider(R.color.widget_violet)
internal val danger = ColorProvider(R.color.widget_danger)

@Composable
internal fun ModeWidgetContent(
    routines: List<Routine>,
    hasFavorites: Boolean,
) {
    // LocalSize is the size this composition is being laid out for. At 200dp wide compact is true
    // and at most 2 routines show; at 250dp up to 3 show.
    val size = LocalSize.current
    // Narrow widgets show fewer rows
    val compact = size.width < 220.dp
    WidgetSurface {
        // The caller decides whether the list holds favorites; this only changes the subtitle
        // text.
        WidgetHeader(
            title = "PC Rituals",
            subtitle = if (hasFavorites) "Favorites" else "Recent modes",
            symbol = "♥",
        )
        Spacer(modifier = GlanceModifier.height(9.dp))
        // With no routines a single muted hint panel replaces the rows, so the widget never
        // renders empty.
        if (routines.isEmpty()) {
            Column(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .background(panel)
                    .padding(12.dp),
            ) {
                Text(
                    text = "Add modes in the app",
                    style = TextStyle(color = muted, fontWeight = FontWeight.Medium),
                )
            }
        } else {
            // take never fails on short lists: one routine gives one row. A 7dp spacer follows
            // every row, the last included.
            routines.take(if (compact) 2 else 3).forEach { routine ->
                ModeRow(routine)
                Spacer(modifier = GlanceModifier.height(7.dp))
            }
        }
    }
}

@Composable
private fun ModeRow(routine: Routine) {
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .height(42.dp)
            .background(panel)
            .padding(horizontal = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // defaultWeight lets the name fill the width left over after the two fixed 30dp buttons,
        // and maxLines 1 keeps a long name from pushing the row past 42dp.
        Text(
            text = routine.name,
            modifier = GlanceModifier.defaultWeight(),
            style = TextStyle(color = foreground, fontWeight = FontWeight.Bold),
            maxLines = 1,
        )
        // Both buttons send the same routine name, so the callback can only tell them apart by the
        // action value.
        WidgetButton(text = "▶", action = "run", routineName = routine.name, provider = cyan)
        Spacer(modifier = GlanceModifier.width(5.dp))
        WidgetButton(text = "↻", action = "switch", routineName = routine.name, provider = violet)
    }
}

@Composable
internal fun PowerWidgetContent() {
    val size = LocalSize.current
    // Uses the same 220dp threshold as the mode widget. Compact stacks the three buttons at full
    // width; wider widths put them in one row, each weighted equally so they split the width.
    val compact = size.width < 220.dp
    WidgetSurface {
        WidgetHeader(title = "Power", subtitle = "PC controls", symbol = "▣")
        Spacer(modifier = GlanceModifier.height(9.dp))
        if (compact) {
            PowerButton(text = "☀  Wake", action = "wake", provider = cyan)
            Spacer(modifier = GlanceModifier.height(7.dp))
            PowerButton(text = "☾  Sleep", action = "sleep", provider = violet)
            Spacer(modifier = GlanceModifier.height(7.dp))
            PowerButton(text = "⏻  Shut Down", action = "shutdown", provider = danger)
        } else {
            Row(modifier = GlanceModifier.fillMaxWidth()) {
                PowerButton(
                    text = "☀  Wake",
                    action = "wake",
                    provider = cyan,
                    modifier = GlanceModifier.defaultWeight(),
                )
                Spacer(modifier = GlanceModifier.width(7.dp))
                PowerButton(
                    text = "☾  Sleep",
                    action = "sleep",
                    provider = violet,
                    modifier = GlanceModifier.defaultWeight(),
                )
                Spacer(modifier = GlanceModifier.width(7.dp))
                PowerButton(
                    text = "⏻  Shut Down",
                    action = "shutdown",
                    provider = danger,
                    modifier = GlanceModifier.defaultWeight(),
                )
            }
        }
    }
}

/**
 * The content lambda receives ColumnScope, so children passed by callers stack vertically inside
 * the 14dp padding.
 */
@Composable
private fun WidgetSurface(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(background)
            .padding(14.dp),
        content = content,
    )
}

@Composable
private fun WidgetHeader(title: String, subtitle: String, symbol: String) {
    Row(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weighting the title column pushes the symbol to the right edge.
        Column(modifier = GlanceModifier.defaultWeight()) {
            Text(
                text = title,
                style = TextStyle(color = foreground, fontWeight = FontWeight.Bold),
                maxLines = 1,
            )
            Text(
                text = subtitle,
                style = TextStyle(color = muted, fontWeight = FontWeight.Medium),
                maxLines = 1,
            )
        }
        Text(
            text = symbol,
            style = TextStyle(color = cyan, fontWeight = FontWeight.Bold),
        )
    }
}

/**
 * A fixed 30dp square filled with the accent color, with text in widget_button_text. It is the
 * only click target that sends both keys.
 */
@Composable
private fun WidgetButton(
    text: String,
    action: String,
    routineName: String,
    provider: ColorProvider,
) {
    Text(
        text = text,
        modifier = GlanceModifier
            .size(30.dp)
            .background(provider)
            .padding(7.dp)
            .clickable(
                actionRunCallback<WidgetActionCallback>(
                    actionParametersOf(actionKey to action, routineKey to routineName),
                ),
            ),
        style = TextStyle(
            color = ColorProvider(R.color.widget_button_text),
            fontWeight = FontWeight.Bold,
        ),
        maxLines = 1,
    )
}

/**
 * The reverse of WidgetButton: a panel background with the text tinted by provider. The default
 * fillMaxWidth suits the stacked layout, and the row layout passes defaultWeight instead. Height,
 * background, padding and click are appended after whatever modifier the caller gives.
 */
@Composable
internal fun PowerButton(
    text: String,
    action: String,
    provider: ColorProvider,
    modifier: GlanceModifier = GlanceModifier.fillMaxWidth(),
) {
    Text(
        text = text,
        modifier = modifier
            .height(36.dp)
            .background(panel)
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .clickable(
                actionRunCallback<WidgetActionCallback>(
                    actionParametersOf(actionKey to action),
                ),
            ),
        style = TextStyle(color = provider, fontWeight = FontWeight.Bold),
        maxLines = 1,
    )
}
