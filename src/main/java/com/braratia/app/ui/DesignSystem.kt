/*
 * Shared Compose building blocks that give screens the brand look: a full-screen background with
 * two soft glows, a logo tile, a bordered panel, three button styles and an animated status dot.
 * Every composable reads its palette from BrandTheme.colors when it composes. Callers pass in
 * modifiers and content lambdas. The components that have a rounded shape clip to it before
 * filling and then border with the same shape, so the fill and the outline follow one edge.
 */
package com.braratia.app.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braratia.app.R
import kotlin.math.max

/**
 * Fills all available space with the theme background and paints two glows under the caller's
 * content. The content lambda runs in BoxScope, so children can use align.
 */
@Composable
fun BrandBackground(content: @Composable BoxScope.() -> Unit) {
    val colors = BrandTheme.colors
    // Soft glows: cyan from the top center, violet from the bottom-right corner.
    val drawGlow = remember(colors) {
        { scope: DrawScope ->
            val diameter = max(scope.size.width, scope.size.height)
            // The radius scales with the longer side of the canvas. On a 400x800 canvas this glow
            // is centred at (200, 0) with radius 440, and fades from 10% cyan to transparent.
            scope.drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(colors.cyan.copy(alpha = 0.10f), Color.Transparent),
                    center = Offset(scope.size.width * 0.50f, 0f),
                    radius = diameter * 0.55f
                )
            )
            // Centred on the bottom-right corner at 65% of the longer side, so radius 520 on the
            // same 400x800 canvas. Its 6% alpha keeps it fainter than the top glow. The rect
            // covers the whole canvas, but the transparent outer stop means only the area near the
            // centre is tinted.
            scope.drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(colors.violet.copy(alpha = 0.06f), Color.Transparent),
                    center = Offset(scope.size.width, scope.size.height),
                    radius = diameter * 0.65f
                )
            )
        }
    }

    // The draw lambda is remembered with colors as its key, so drawBehind keeps the same instance
    // until the palette changes. Because background comes first in the chain, the drawing order is
    // solid colour, then glows, then content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .drawBehind(drawGlow),
        content = content
    )
}

/**
 * The size is an Int taken as dp, and the corner radius is 24% of it, so the default of 52 gives
 * about 12.5dp. ContentScale.Fit keeps the logo's aspect ratio, so the gradient shows around a
 * logo that is not square.
 */
@Composable
fun BrandMark(size: Int = 52) {
    val colors = BrandTheme.colors
    val shape = RoundedCornerShape((size * 0.24f).dp)
    // Clipping before background makes the gradient take the rounded shape. The border reuses the
    // same shape so it traces that edge.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(shape)
            .background(Brush.linearGradient(listOf(colors.cyan.copy(alpha = 0.18f), colors.violet.copy(alpha = 0.16f))))
            .border(1.dp, colors.border, shape),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.pc_rituals_logo),
            contentDescription = "PC Rituals",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * The panel always fills the width it is given. A null border falls back to the theme border
 * colour.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    border: Color? = null,
    padding: Dp = 18.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = BrandTheme.colors
    val shape = RoundedCornerShape(16.dp)
    // Padding comes last in the chain, so it insets the content inside the clip and the border
    // (18dp by default).
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.panel)
            .border(1.dp, border ?: colors.border, shape)
            .padding(padding),
        content = content
    )
}

/**
 * Filled call-to-action button. The container is transparent and the content padding is zero, so
 * the gradient Row fills the whole 52dp-tall rounded shape.
 */
@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    modifier: Modifier = Modifier
) {
    val colors = BrandTheme.colors
    // The same remembered interaction source goes both to the Button and to this observer. Press
    // state then drives a shrink to 97%, which happens only while the button is enabled.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val buttonModifier = modifier
        .fillMaxWidth()
        .height(52.dp)
        .scale(if (isPressed && enabled) 0.97f else 1f)
    val shape = RoundedCornerShape(14.dp)
    Button(
        onClick = onClick,
        modifier = buttonModifier,
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            disabledContainerColor = colors.subtleFill
        ),
        contentPadding = PaddingValues(0.dp),
        interactionSource = interactionSource
    ) {
        // When disabled, a two-stop gradient of one colour gives a flat fill that matches
        // disabledContainerColor.
        val gradient = if (enabled) {
            Brush.horizontalGradient(listOf(colors.cyan, colors.violet))
        } else {
            Brush.horizontalGradient(listOf(colors.subtleFill, colors.subtleFill))
        }
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(gradient),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (leadingIcon != null) {
                Icon(leadingIcon, null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(9.dp))
            }
            // The text colour is set here from enabled, so it does not depend on the button's own
            // content colour.
            Text(
                text = text,
                color = if (enabled) colors.primaryButtonText else colors.disabledText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Outlined secondary button. It has a fixed 48dp height but takes its width only from the caller's
 * modifier. When destructive, the text turns a fixed red and the border uses that red at 28%
 * alpha. No disabled container colour is set, so Material's default applies.
 */
@Composable
fun SecondaryGlassButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    destructive: Boolean = false,
    leadingIcon: ImageVector? = null
) {
    val colors = BrandTheme.colors
    val buttonModifier = modifier.height(48.dp)
    val shape = RoundedCornerShape(12.dp)
    OutlinedButton(
        onClick = onClick,
        modifier = buttonModifier,
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = colors.panel,
            contentColor = if (destructive) Color(0xFFEF4444) else colors.foreground,
            disabledContentColor = colors.muted.copy(alpha = 0.4f)
        ),
        border = BorderStroke(1.dp, if (destructive) Color(0xFFEF4444).copy(alpha = 0.28f) else colors.border)
    ) {
        if (leadingIcon != null) {
            Icon(leadingIcon, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Round icon toggle. Selection swaps the roles: a selected button has a cyan fill with a
 * primaryButtonText icon, and an unselected one has a pressedFill background with a cyan icon.
 */
@Composable
fun CircularGlassIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true
) {
    val colors = BrandTheme.colors
    FilledIconButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = if (selected) colors.cyan else colors.pressedFill,
            contentColor = if (selected) colors.primaryButtonText else colors.cyan,
            disabledContainerColor = colors.subtleFill,
            disabledContentColor = colors.disabledText
        )
    ) {
        Icon(icon, contentDescription)
    }
}

/**
 * The dot is cyan when active and a fixed amber when not.
 */
@Composable
fun PulsingStatusIndicator(active: Boolean, modifier: Modifier = Modifier) {
    val colors = BrandTheme.colors
    val color = if (active) colors.cyan else Color(0xFFF59E0B)
    val transition = rememberInfiniteTransition(label = "status pulse")
    // The ring scale runs from 1 to 2 over 1600ms and then jumps back to 1. Because the border
    // alpha is 2 minus scale, the ring starts opaque and fades to nothing as it grows. At scale
    // 1.5 the 16dp ring draws 24dp wide at half alpha.
    val scale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1600), RepeatMode.Restart),
        label = "status scale"
    )
    // The 18dp box reserves layout space for the centred 8dp dot. The scale modifier does not
    // change layout, so the growing ring draws past these bounds.
    Box(modifier.size(18.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Box(
            Modifier
                .size(16.dp)
                .scale(scale)
                .border(1.5.dp, color.copy(alpha = 2f - scale), CircleShape)
        )
    }
}
