package pl.selrobex

import android.content.Context

/**
 * Throws ClassCastException whenever the application object is not a JestemApp.
 */
val Context.app: JestemApp get() = applicationContext as JestemApp
