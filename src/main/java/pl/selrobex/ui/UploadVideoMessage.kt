/*
 * Uploads file to the model's chat through app.api.uploadVideo, passing a null duration along as
 * is.
 */
package pl.selrobex.ui

import java.io.File

private suspend fun uploadVideoMessage(model: ChatViewModel, file: File, duration: Long?) = model.app.api.uploadVideo(model.chat, file, duration)
