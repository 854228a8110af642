/*
 * Math.rint sends halves to the even neighbour, so 2.5 gives 2 and 3.5 gives 4.
 */
package com.cymeto.native_.printer.layout

/** Whole-rupee display rounding, never below zero. */
internal object ReceiptMoneyDisplay {
    fun rupeesRounded(amount: Double): Int =
        Math.rint(amount).toInt().coerceAtLeast(0)

    fun lineAmount(quantity: Int, unitPrice: Double): Int =
        rupeesRounded(quantity * unitPrice)
}
