/*
 * The activity turns a launch or new intent carrying a family id (and optionally a group id) into
 * an observable pending ChatRef. AppNav picks login or home as the start route and defines the
 * chat route. A LaunchedEffect navigates to the pending chat once the user is logged in, then
 * clears it through onChatOpened.
 */
package pl.selrobex.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import pl.selrobex.app
import pl.selrobex.data.ChatRef

class MainActivity : ComponentActivity() {

    // Źródło ChatRef — drzewo nawigacji obserwuje je i otwiera wskazany czat.
    private val chatToOpen = mutableStateOf<ChatRef?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // On a cold start the intent is read once here. It yields null when the family id extra is
        // absent.
        chatToOpen.value = chatRef(intent)
        setContent {
            AppTheme {
                AppNav(
                    chatToOpen = chatToOpen.value,
                    onChatOpened = { chatToOpen.value = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Overwrites any pending ref, including with null. The state change gives AppNav's
        // LaunchedEffect a new key, so it runs again.
        chatToOpen.value = chatRef(intent)
    }

    /**
     * Without the family id extra no ChatRef is built, even if a group id is present.
     */
    private fun chatRef(intent: Intent): ChatRef? =
        intent.getStringExtra(EXTRA_FAMILY_ID)?.let { familyId ->
            ChatRef(familyId, intent.getStringExtra(EXTRA_GROUP_ID))
        }

    companion object {
        /**
         * Any intent meant to open a chat must put its ids under these two keys.
         */
        const val EXTRA_FAMILY_ID = "familyId"
        const val EXTRA_GROUP_ID = "groupId"
    }
}

/** Wyliczenie route'a czatu z ref.familyId / ref.groupId (ten sam format co navController.navigate). */
fun chatRoute(chat: ChatRef): String =
    "chat/${Uri.encode(chat.familyId)}${chat.groupId?.let { "?group=${Uri.encode(it)}" } ?: ""}"

/** Nawigacja: logowanie → ekran główny → czat. Otwiera wskazany czat, jeśli użytkownik jest zalogowany. */
@Composable
fun AppNav(chatToOpen: ChatRef?, onChatOpened: () -> Unit) {
    val app = LocalContext.current.app
    val nav = rememberNavController()
    val start = if (app.session.isLoggedIn) "home" else "login"

    NavHost(nav, startDestination = start) {
        composable("login") {
            LoginScreen(onLoggedIn = {
                nav.navigate("home") { popUpTo("login") { inclusive = true } }
            })
        }
        composable("home") {
            HomeScreen(
                onOpenChat = { nav.navigate(chatRoute(it)) { launchSingleTop = true } },
                onLoggedOut = {
                    nav.navigate("login") { popUpTo("home") { inclusive = true } }
                }
            )
        }
        // Matches chatRoute output, e.g. family "a b" with group "g" gives "chat/a%20b?group=g".
        // Without "?group=" the groupId argument falls back to null.
        composable(
            "chat/{familyId}?group={groupId}",
            arguments = listOf(
                navArgument("familyId") { type = NavType.StringType },
                navArgument("groupId") { type = NavType.StringType; nullable = true; defaultValue = null }
            )
        ) { entry ->
            val familyId = entry.arguments?.getString("familyId").orEmpty()
            val groupId = entry.arguments?.getString("groupId")
            ChatScreen(
                ChatRef(familyId, groupId),
                onBack = { nav.popBackStack() }
            )
        }
    }

    // Otwarcie czatu przekazanego z zewnątrz
    LaunchedEffect(chatToOpen) {
        // A ref that arrives while logged out stays in state. The effect is keyed only on
        // chatToOpen, so it runs again only when that value changes.
        if (chatToOpen != null && app.session.isLoggedIn) {
            nav.navigate(chatRoute(chatToOpen)) { launchSingleTop = true }
            // Resetting to null makes a later identical ChatRef count as a new key, so it opens
            // again.
            onChatOpened()
        }
    }
}
