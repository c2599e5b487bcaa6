/*
 * Orders block categories by listOrder of their names; compareValues ranks a null lowest.
 */
package nz.co.zaldator.ui

import nz.co.zaldator.filter.BlockCategory

private class ListOrderComparator : Comparator<BlockCategory> {
    override fun compare(
        o1: BlockCategory,
        o2: BlockCategory
    ): Int {
        return compareValues(listOrder(o1.name), listOrder(o2.name))
    }
}
