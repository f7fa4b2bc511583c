/*
 * Produces up to four spelling suggestions for one German word by asking the platform spell
 * checker first and falling back to a local word list ranked by edit distance. init opens a single
 * session whose listener passes results to the one pending callback. suggestionsFor suspends on
 * that callback for at most 2.5 seconds. Without init, the session stays null, so every request
 * gets an empty platform answer and uses the dictionary. A new request overwrites the callback,
 * and the sequence number lets the listener drop answers meant for older requests; destroy closes
 * the session, after which init can reopen it.
 */
package com.brironor.app.util

import android.content.Context
import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SpellCheckerSession
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextInfo
import android.view.textservice.TextServicesManager
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Rechtschreib-Service. Bevorzugt den systemnahen SpellCheckerSession
 * (kommt aus der Tastatur/dem OS). Falls der auf diesem Gerät keine
 * Vorschläge liefert (leere Liste), greift automatisch ein kleines
 * lokales Deutsch-Wörterbuch mit Edit-Distance.
 */
class SpellService(context: Context) {

    private val tsm = context.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE)
        as TextServicesManager
    private var session: SpellCheckerSession? = null
    /**
     * Set by suggestionsFor and cleared once an answer is delivered or its request is cancelled.
     */
    private var pending: ((List<String>) -> Unit)? = null
    /** Sequence number of that request; a late answer to an earlier one carries another. */
    private var pendingSeq = 0

    private val listener = object : SpellCheckerSession.SpellCheckerSessionListener {
        override fun onGetSuggestions(results: Array<SuggestionsInfo>) {
            val first = results.getOrNull(0)
            // An empty result array still completes the pending request with an empty list; only a
            // first result with a different sequence is ignored.
            if (first != null && first.sequence != pendingSeq) return
            val sugg = first?.let {
                (0 until it.suggestionsCount).map { i -> it.getSuggestionAt(i) }
            } ?: emptyList()
            pending?.invoke(sugg)
            // Clearing the callback afterwards means a second answer to the same request is not
            // delivered again.
            pending = null
        }
        override fun onGetSentenceSuggestions(
            results: Array<SentenceSuggestionsInfo>,
        ) {}

    }

    /** Öffnet die deutsche Rechtschreib-Session, falls noch keine besteht. */
    fun init() {
        if (session != null) return
        // If creation throws, the session stays null and every request falls through to the
        // dictionary.
        session = try {
            tsm.newSpellCheckerSession(null, Locale.GERMAN, listener, false)
        } catch (e: Throwable) { null }
    }

    /**
     * Vorschläge für EIN Wort. Wenn der Plattform-Checker leer bleibt,
     * fällt das Tool auf ein lokales Wörterbuch-Ranking zurück
     * (Edit-Distanz).
     */
    suspend fun suggestionsFor(word: String): List<String> {
        // Whitespace is trimmed first, then trailing punctuation, so "Schuel!" becomes "Schuel";
        // anything shorter than three characters after that gets no suggestions.
        val w = word.trim().trimEnd(',', '.', '!', '?', ';', ':')
        if (w.length < 3) return emptyList()
        // A timeout yields null, which becomes an empty list and so triggers the dictionary
        // fallback.
        val raw = withTimeoutOrNull(2500) {
            suspendCancellableCoroutine<List<String>> { cont ->
                val callback: (List<String>) -> Unit = { list -> cont.resume(list) }
                pending = callback
                // A request that times out clears its callback.
                cont.invokeOnCancellation { if (pending === callback) pending = null }
                // The sequence is incremented before sending, so the listener compares against
                // this request; with no session the coroutine resumes at once with an empty list.
                session?.getSuggestions(TextInfo(w, 0, ++pendingSeq), 5)
                    ?: run { cont.resume(emptyList()); pending = null }
            }
        } ?: emptyList()
        // Plattform-Vorschläge zuerst; sonst lokales Wörterbuch-Ranking
        val candidates = raw.ifEmpty { dictionarySuggestions(w) }
        return rankSuggestions(w, candidates).take(4)
    }

    /** Präfix-Treffer zuerst, danach der Rest, ohne Duplikate. */
    private fun rankSuggestions(word: String, candidates: List<String>): List<String> {
        val lw = word.lowercase(Locale.GERMAN)
        // Example: word "zahl" with candidates Saal, zahlen, Zahl gives zahlen, Zahl, Saal. The
        // prefix check ignores case, but distinct does not, so differently cased duplicates both
        // stay.
        val startsWith = candidates.filter { it.lowercase(Locale.GERMAN).startsWith(lw) }
        val others = candidates.filterNot { it.lowercase(Locale.GERMAN).startsWith(lw) }
        return (startsWith + others).distinct()
    }

    fun destroy() { session?.close(); session = null }

    companion object {
        /** Kleines deutsches Wörterbuch für Vorschläge wenn Plattform leer bleibt.
         *  Enthält gängige Schulwörter + Grundwortschatz. */
        private val COMMON_WORDS = setOf(
            "der","die","das","und","ist","ein","eine","nicht","wir","ich","du","er","sie","es",
            "von","mit","auf","für","sind","auch","den","dem","des","an","im","zu","als","bei",
            "haben","hat","wie","oder","aus","nach","war","wenn","dass","einen","einer","nur",
            "noch","über","um","sich","sein","ihr","uns","sehr","dann","durch","weil","aber",
            "man","mehr","schon","immer","heute","morgen","gestern",
            "mathe","deutsch","schule","hausaufgaben","lehrer","klasse","frage","antwort",
            "gleichung","ergebnis","zahl","zahlen","winkel","dreieck","viereck","quadrat",
            "seite","punkte","punkten","sprache","wort","wörter","satz","text","buch",
            "geschichte","problem","lösung","aufgabe","aufgaben","biologie","chemie","physik",
            "geschichte","erklären","beschreiben","vergleichen","begründen","rechnen","lernen",
            "prozent","bruch","brüche","prozent","durchschnitt",
            "meter","kilometer","gramm","stunde","minuten","sekunden",
            "datum","wochentag","monat","jahr","frühling","sommer","herbst","winter",
            "wetter","temperatur",
            "arbeit","arbeitsblatt","heft","mappe","stift","bleistift","radiergummi","lineal","zirkel","geodreieck",
        )

        private fun dictionarySuggestions(word: String): List<String> {
            val lw = word.lowercase(Locale.GERMAN)
            // A word found in the list is returned as its own only suggestion, keeping the input's
            // casing.
            if (COMMON_WORDS.contains(lw)) return listOf(word) // Wort ist OK
            // Allowed distance is max(1, length / 3). For example, "schuel" (6 letters) allows 2
            // and matches "schule" with two substitutions.
            return COMMON_WORDS
                .map { it to levenshtein(lw, it) }
                .filter { it.second <= max(1, lw.length / 3) }
                .sortedBy { it.second }
                .take(5)
                .map { it.first }
        }

        private fun levenshtein(a: String, b: String): Int {
            // Uses a single rolling row: dp[j] is the distance from the current prefix of a to the
            // first j letters of b, and prev holds the diagonal value from the previous row.
            val dp = IntArray(b.length + 1) { it }
            for (i in 1..a.length) {
                var prev = dp[0]; dp[0] = i
                for (j in 1..b.length) {
                    val tmp = dp[j]
                    dp[j] = min(dp[j] + 1,
                        min(dp[j-1] + 1, prev + if (a[i-1] == b[j-1]) 0 else 1))
                    prev = tmp
                }
            }
            return dp[b.length]
        }
    }
}
