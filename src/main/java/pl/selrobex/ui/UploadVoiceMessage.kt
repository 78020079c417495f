/*
 * Uploads a voice file to the model's chat through app.api.uploadVoice, passing durationMs through
 * unchanged.
 */
package pl.selrobex.ui

import java.io.File

private suspend fun uploadVoiceMessage(model: ChatViewModel, file: File, durationMs: Long) =
    model.app.api.uploadVoice(model.chat, file, durationMs)
