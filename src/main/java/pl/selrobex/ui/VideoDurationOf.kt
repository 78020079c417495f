package pl.selrobex.ui

import java.io.File

/** Clip length of [file] in milliseconds. */
private fun videoDurationOf(model: ChatViewModel, file: File): Long? = model.videoDurationMs(file)
