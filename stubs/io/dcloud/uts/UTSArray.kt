// Stand-in for the JS host's runtime (io.dcloud.uts), which no registry serves: the JS array.
package io.dcloud.uts

class UTSArray<T> {
  private val items = mutableListOf<T>()
  val length: Number get() = items.size
  fun push(item: T) { items.add(item) }
  operator fun get(index: Number): T = items[index.toInt()]
}

// The array literal [a, b, ...].
fun <T> _uA(vararg items: T): UTSArray<T> {
  val out = UTSArray<T>()
  for (item in items) out.push(item)
  return out
}
