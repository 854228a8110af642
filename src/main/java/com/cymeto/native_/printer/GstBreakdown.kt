/*
 * Carries a taxable base with its CGST, SGST, IGST, total GST and percent.
 */
package com.cymeto.native_.printer

data class GstBreakdown(
    val taxable: Double,
    val cgst: Double,
    val sgst: Double,
    val igst: Double,
    val totalGst: Double,
    val gstPercent: Double,
)
