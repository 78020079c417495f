package pl.selrobex.ui

/** 45 MB size cap for picked videos. */
private const val MAX_VIDEO_BYTES = 45L * 1024 * 1024
