package pl.selrobex.data

/**
 * Addresses one chat — a family or a subgroup.
 */
data class ChatRef(val familyId: String, val groupId: String? = null) {
    // "g:{groupId}" for a group, otherwise "f:{familyId}".
    val key: String get() = if (groupId != null) "g:$groupId" else "f:$familyId"

    // "families/{familyId}" or "groups/{groupId}".
    val apiPath: String get() = if (groupId != null) "groups/$groupId" else "families/$familyId"
}
