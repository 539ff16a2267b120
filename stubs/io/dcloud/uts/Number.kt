// Stand-in for the JS host's runtime (io.dcloud.uts), which no registry serves: JS numbers and the
// globals the plug-in calls. Every number is a double, as in JS.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

operator fun Number.plus(other: Number): Number = toDouble() + other.toDouble()
operator fun Number.minus(other: Number): Number = toDouble() - other.toDouble()
operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()

// NaN is unordered: it is neither less nor greater than any number.
operator fun Number.compareTo(other: Number): Int {
  val a = toDouble()
  val b = other.toDouble()
  return if (a < b) -1 else if (a > b) 1 else 0
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

// A whole number prints without a decimal point, as in JS.
fun Number.toString(radix: Int): String {
  val d = toDouble()
  return if (d % 1.0 == 0.0) java.lang.Long.toString(d.toLong(), radix) else d.toString()
}

// Parses the leading decimal number of s; NaN when there is none.
fun parseFloat(s: String): Number =
  Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?").find(s.trim())?.value?.toDouble() ?: Double.NaN

// Runs fn after ms milliseconds on the main looper.
fun setTimeout(fn: () -> Unit, ms: Number) {
  Handler(Looper.getMainLooper()).postDelayed(fn, ms.toLong())
}

object Math {
  fun abs(x: Number): Number = kotlin.math.abs(x.toDouble())
}

object Date {
  fun now(): Number = System.currentTimeMillis()
}
