/*
 * Supplies fixed sample lines in several scripts and prints them all as one ESC/POS job, for
 * checking how each script comes out on paper. buildEscPos writes a bold, centred header and a
 * separator. Then, for each case, it writes a bold, left-aligned label, the case's lines centred,
 * and one feed. The job ends with three feeds and a cut.
 */
package com.cymeto.native_.printer.unicode

import com.cymeto.native_.printer.EscPosEngine

/** Reusable print samples for QA. */
object UnicodeTestCenter {

    data class Case(val id: String, val label: String, val lines: List<String>)

    /**
     * Each call builds a new list. The mixed case alternates Latin and Devanagari lines, so both
     * scripts appear in the same job.
     */
    fun allCases(): List<Case> = listOf(
        Case("en", "English", listOf("DEMOPOS TEST", "Chicken Biryani x1", "TOTAL Rs 199", "Thank you!")),
        Case("hi", "Hindi", listOf("डेमोपीओएस परीक्षा", "चिकन बिरयानी", "कुल १९९", "धन्यवाद")),
        Case("mr", "Marathi", listOf("नमस्कार", "टेबल ५", "बिल तयार आहे")),
        Case("gu", "Gujarati", listOf("નમસ્તે", "કુલ રકમ", "આભાર")),
        Case("ta", "Tamil", listOf("வணக்கம்", "மொத்தம்", "நன்றி")),
        Case("te", "Telugu", listOf("నమస్కారం", "మొత్తం", "ధన్యవాదాలు")),
        Case("kn", "Kannada", listOf("ನಮಸ್ಕಾರ", "ಒಟ್ಟು", "ಧನ್ಯವಾದಗಳು")),
        Case("ml", "Malayalam", listOf("നമസ്കാരം", "ആകെ", "നന്ദി")),
        Case("bn", "Bengali", listOf("নমস্কার", "মোট", "ধন্যবাদ")),
        Case("pa", "Punjabi", listOf("ਸਤ ਸ੍ਰੀ ਅਕਾਲ", "ਕੁੱਲ", "ਧੰਨਵਾਦ")),
        Case(
            "mixed",
            "Mixed EN+HI",
            listOf(
                "DemoPOS Restaurant",
                "टेबल 5",
                "Chicken Biryani",
                "चिकन बिरयानी",
                "Subtotal",
                "कुल",
                "GST",
                "Total",
                "धन्यवाद"
            )
        )
    )

    /**
     * Lines are passed to engine.line directly rather than through UnicodePrintRouter, so how
     * non-Latin text is encoded here depends on EscPosEngine.
     */
    fun buildEscPos(paperWidthChars: Int = 42): ByteArray {
        val engine = EscPosEngine(paperWidthChars)
        engine.reset().align("center").bold(true).line("UNICODE TEST CENTER").bold(false).separator()
        for (case in allCases()) {
            engine.align("left").bold(true).line("--- ${case.label} ---").bold(false)
            for (line in case.lines) {
                engine.align("center").line(line)
            }
            engine.feed(1)
        }
        engine.feed(3).cut()
        return engine.encode()
    }
}
