package com.oblano.color.ui

/**
 * 创建一个 predicate：当传入的数值 presentCount 达到 [expected] 时返回 true。
 */
internal fun expectedCountReached(expected: Int): suspend (Int) -> Boolean = { presentCount ->
  presentCount >= expected
}
