package pl.selrobex.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import pl.selrobex.data.ChatRef

class MainActivity : ComponentActivity() {

    // Źródło ChatRef — drzewo nawigacji obserwuje je i otwiera wskazany czat.
    private val chatToOpen = mutableStateOf<ChatRef?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Set before setContent so the first composition already has the launch intent's chat.
        chatToOpen.value = chatRef(intent)
        setContent {
            AppTheme {
                AppNav(
                    chatToOpen = chatToOpen.value,
                    onChatConsumed = { chatToOpen.value = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A later intent replaces any pending chat, or clears it when it has no family id.
        chatToOpen.value = chatRef(intent)
    }

    /**
     * Group id may be null; family id is required.
     */
    private fun chatRef(intent: Intent): ChatRef? =
        intent.getStringExtra(EXTRA_FAMILY_ID)?.let { familyId ->
            ChatRef(familyId, intent.getStringExtra(EXTRA_GROUP_ID))
        }

    companion object {
        const val EXTRA_FAMILY_ID = "familyId"
        const val EXTRA_GROUP_ID = "groupId"
    }
}
