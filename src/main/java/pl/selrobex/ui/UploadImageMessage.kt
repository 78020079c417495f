/*
 * Uploads file to the model's current chat through app.api.uploadImage, returning that call's
 * result unchanged.
 */
package pl.selrobex.ui

import java.io.File

private suspend fun uploadImageMessage(model: ChatViewModel, file: File) = model.app.api.uploadImage(model.chat, file)
