/*
 * Sorts messages oldest first by createdAt, the same way ChatAddComparator does; messages with
 * equal times compare as 0.
 */
package pl.selrobex.ui

import java.util.Comparator
import kotlin.comparisons.compareValues
import pl.selrobex.data.Message

class LoadMessageComparator : Comparator<Message> {
    override fun compare(o: Message, o1: Message): Int = compareValues(o.createdAt, o1.createdAt)
}
