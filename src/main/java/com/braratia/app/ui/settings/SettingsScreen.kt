/*
 * Lists the screens that can be shown in the settings area.
 */
package com.braratia.app.ui.settings

internal enum class SettingsScreen { Main, Help, Privacy, Terms, Support }
