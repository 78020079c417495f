/*
 * Sends text to the model's current chat through app.api.sendText and returns whatever that call
 * returns.
 */
package pl.selrobex.ui

private suspend fun sendTextMessage(model: ChatViewModel, text: String) = model.app.api.sendText(model.chat, text)
