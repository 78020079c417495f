package pl.selrobex.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.selrobex.JestemApp
import pl.selrobex.data.Family

/**
 * Takes a family id and a member list, then passes them to familyChanged after the captured
 * values. The list elements are untyped, so they are not checked here.
 */
class FamilyMembersLambda(
    private val scope: CoroutineScope,
    val state: MutableState<*>,
    private val callback: Function1<*, *>,
    private val otherCallback: Function1<*, *>,
    val family: Family,
    private val app: JestemApp,
    private val otherFamily: Family,
    private val otherState: MutableState<*>,
) : Function2<String, List<*>, Unit> {
    override fun invoke(performedFamilyId: String, members: List<*>) {
        familyChanged(
            scope,
            state,
            callback,
            otherCallback,
            family,
            app,
            otherFamily,
            otherState,
            performedFamilyId,
            members,
        )
    }
}
