/*
 * Holds the app's fixed colors as Compose Color values built from 0xAARRGGBB longs, with a light
 * set and a dark set. Every light entry has a dark counterpart with the same role suffix, such as
 * Primary, OnPrimary, SuccessContainer or Error. A light scheme and a dark scheme can therefore be
 * built from matching pairs. Each value is fully opaque because its alpha byte is FF.
 */
package com.lanletia.sync

import androidx.compose.ui.graphics.Color

/**
 * Configuration des couleurs de l'application
 */
object LanletiaPalette {

    // --- MODE CLAIR ---
    val LightBackground = Color(0xFFF3F5F4)       // Fond gris clair
    /**
     * Surface pairs with OnSurface and OnSurfaceVariant, which are the text colors meant to sit on
     * it.
     */
    val LightSurface = Color(0xFFFFFFFF)          // Blanc pur
    val LightSurfaceVariant = Color(0xFFECF1EE)   // Une version légèrement plus foncée pour le contraste
    /**
     * Primary is the fill and OnPrimary the content drawn over it; changing one means checking
     * contrast with the other.
     */
    val LightPrimary = Color(0xFF1E4037)          // Vert foncé
    val LightOnPrimary = Color(0xFFFFFFFF)        // Texte sur bouton primaire
    /**
     * Container colors are lighter fills, each paired with its matching On color for the text
     * inside.
     */
    val LightPrimaryContainer = Color(0xFFE3EFEA)
    val LightOnPrimaryContainer = Color(0xFF133028)
    /**
     * Outline is the stronger border and OutlineVariant the fainter one.
     */
    val LightOutline = Color(0xFFC9D4CF)          // Bordure légère
    val LightOutlineVariant = Color(0xFFE2E8E5)   // Bordure très légère
    val LightOnSurface = Color(0xFF111815)        // Texte principal foncé
    val LightOnSurfaceVariant = Color(0xFF5A6862) // Texte secondaire
    /**
     * Success, Warning and Error each come with a Container variant for the background behind the
     * status color.
     */
    val LightSuccess = Color(0xFF1E6B47)          // Vert de succès
    val LightSuccessContainer = Color(0xFFE4F3EC)
    val LightWarning = Color(0xFFB45309)          // Ambre d'avertissement
    val LightWarningContainer = Color(0xFFFEF3C7)
    val LightError = Color(0xFFC62828)
    val LightErrorContainer = Color(0xFFFDECEC)

    // --- MODE SOMBRE ---
    val DarkBackground = Color(0xFF0D1210)
    /**
     * The dark entries keep the same roles as the light ones, so adding a role means adding both
     * sides.
     */
    val DarkSurface = Color(0xFF151D1A)
    val DarkSurfaceVariant = Color(0xFF1D2824)
    /**
     * In dark mode the primary is the lighter tone and OnPrimary the dark one, the reverse of the
     * light pair.
     */
    val DarkPrimary = Color(0xFF47B386)           // Vert clair
    val DarkOnPrimary = Color(0xFF071A12)
    val DarkPrimaryContainer = Color(0xFF1A352B)  // Fond de conteneur primaire
    val DarkOnPrimaryContainer = Color(0xFFB3EBD1)
    val DarkOutline = Color(0xFF34453E)
    val DarkOutlineVariant = Color(0xFF23302B)
    val DarkOnSurface = Color(0xFFEEF4F1)         // Texte blanc cassé
    val DarkOnSurfaceVariant = Color(0xFF93A59D)
    /**
     * The dark status colors are lighter than their light counterparts, and their containers are
     * dark fills.
     */
    val DarkSuccess = Color(0xFF4EC994)           // Vert de succès
    val DarkSuccessContainer = Color(0xFF153025)
    val DarkWarning = Color(0xFFFBBF24)           // Doré doux
    val DarkWarningContainer = Color(0xFF332610)
    val DarkError = Color(0xFFF28B82)
    val DarkErrorContainer = Color(0xFF3A1A1A)
}
