package pl.selrobex.data

/** Rodzaj wysyłanego pliku multimediów. */
enum class MessageKind { IMAGE, VIDEO, VOICE }
