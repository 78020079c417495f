package pl.selrobex.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pl.selrobex.JestemApp
import pl.selrobex.data.Family
import pl.selrobex.data.Member

/**
 * Adapts memberTapped to a one-argument member callback by passing the captured state, family,
 * app, scope and callbacks, with the tapped member last.
 */
class MemberTapLambda(
    val state: MutableState<*>,
    val family: Family,
    private val app: JestemApp,
    private val scope: CoroutineScope,
    private val callback: Function1<*, *>,
    private val otherCallback: Function1<*, *>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
) : Function1<Member, Unit> {
    override fun invoke(member: Member) {
        memberTapped(
            state,
            family,
            app,
            scope,
            callback,
            otherCallback,
            secondState,
            thirdState,
            member,
        )
    }
}
