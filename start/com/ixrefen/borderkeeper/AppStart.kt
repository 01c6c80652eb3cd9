package com.ixrefen.borderkeeper

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Starts the app under Robolectric (MyApplication, then MainActivity) and plays the calls file named by
 * -Dcalls, one line at a time:
 *   call CHANNEL METHOD [JSON]        calls a method and prints its reply, or that none came
 *   listen CHANNEL [JSON]             listens on an event channel; each event is printed from then on
 *   grant PERMISSION...               grants permissions (android.permission. may be left off)
 *   fix PROVIDER LAT LNG ACCURACY     gives a location fix
 *   wait MILLIS                       lets time pass
 * Blank lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val dart = Dart.start()
        println("app started: ${dart.activity.javaClass.name}")
        File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE")).forEachLine { line ->
            val words = line.trim().split(Regex("\\s+"))
            // The JSON that follows the first n words, if any.
            fun json(n: Int) = line.trim().split(Regex("\\s+"), n + 1).getOrNull(n)?.let { codec(JSONTokener(it).nextValue()) }
            when {
                words[0].isEmpty() || words[0].startsWith("#") -> return@forEachLine
                words[0] == "call" -> {
                    val reply = dart.call(words[1], words[2], json(3))
                    println("call ${words[1]} ${words[2]}: " + (reply.kind?.let { "$it ${show(reply.value)}" } ?: "no reply"))
                }
                words[0] == "listen" -> {
                    val listening = dart.listen(words[1], json(2)) { println("event ${words[1]}: ${show(it)}") }
                    println("listen ${words[1]}: " + if (listening) "listening" else "no such channel")
                }
                words[0] == "grant" -> words.drop(1).map { if ('.' in it) it else "android.permission.$it" }.forEach {
                    dart.grant(it)
                    println("granted $it")
                }
                words[0] == "fix" -> dart.fix(words[1], words[2].toDouble(), words[3].toDouble(), words[4].toFloat())
                words[0] == "wait" -> dart.pass(words[1].toLong())
                else -> println("unknown line: $line")
            }
            dart.started.forEach { println("opened ${it.component?.className ?: it.action} ${it.data ?: ""}".trim()) }
            dart.started.clear()
        }
    }

    /** JSON as Flutter's standard codec hands values over: HashMap, ArrayList, Integer or Long, Double. */
    private fun codec(value: Any?): Any? = when (value) {
        is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = codec(value.get(it)) } }
        is JSONArray -> ArrayList<Any?>().also { list -> for (i in 0 until value.length()) list += codec(value.get(i)) }
        JSONObject.NULL -> null
        is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
        else -> value
    }

    private fun show(value: Any?): String = JSONObject.wrap(value)?.toString() ?: "null"
}
