package com.cymeto.native_.printer

object LegacyEscPosRenderer {

    /**
     * Replaces ₹ with the literal text "Rs" (NOT "Rs."), strips every byte
     * outside the printable ASCII range plus \n and \r, and produces one
     * byte per remaining character (low 8 bits of the UTF-16 code unit).
     */
    fun toAsciiBytes(content: String): ByteArray {
        val s = content.replace("₹", "Rs")
        // Runs after the ₹ swap so the rupee sign survives as Rs rather than being stripped.
        val filtered = s.replace(Regex("[^\\x20-\\x7E\\n\\r]"), "")
        val out = ByteArray(filtered.length)
        for (i in filtered.indices) out[i] = (filtered[i].code and 0xFF).toByte()
        return out
    }

    fun rowLine(left: String, right: String, width: Int): String {
        // At least one space is kept, so text wider than width overflows instead of being cut.
        val spaces = maxOf(1, width - left.length - right.length)
        return "$left${" ".repeat(spaces)}$right"
    }

    fun tableLine(columns: List<EscPosEngine.TableColumn>, width: Int): String =
        buildString {
            for (col in columns) {
                // col.width is a fraction of the line: 0.5 of 32 gives 16 characters, never fewer
                // than 1.
                val w = maxOf(1, kotlin.math.floor(col.width * width).toInt())
                val txt = col.text.take(w)
                val pad = maxOf(0, w - txt.length)
                when (col.align.lowercase()) {
                    "right" -> append(" ".repeat(pad)).append(txt)
                    "center" -> {
                        // Odd padding puts the extra space on the right.
                        val left = pad / 2
                        append(" ".repeat(left)).append(txt).append(" ".repeat(pad - left))
                    }
                    else -> append(txt).append(" ".repeat(pad))
                }
            }
        }

    /** Whole-rupee total: the given amount if positive, otherwise the sum of truncated line amounts. */
    fun displayTotalRupees(
        totalAmount: Double,
        items: List<EscPosEngine.BillItem>,
    ): Int =
        if (totalAmount > 0) {
            totalAmount.toInt()
        } else {
            items.sumOf { (it.quantity * it.price).toInt() }
        }

    /** Line amount truncated to whole rupees: (qty*price).toInt(). */
    fun displayLineAmount(quantity: Int, unitPrice: Double): Int =
        (quantity * unitPrice).toInt()
}
