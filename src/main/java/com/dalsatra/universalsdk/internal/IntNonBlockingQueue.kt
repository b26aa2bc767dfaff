/*
 * A fixed-capacity queue of Int that keeps the newest values: when full, add evicts the oldest
 * head instead of failing.
 */
package com.dalsatra.universalsdk.internal

import java.util.concurrent.ArrayBlockingQueue

open class IntNonBlockingQueue(capacity: Int) : ArrayBlockingQueue<Int>(capacity) {

    override val size: Int
        get() = super.size

    override fun contains(element: Int?): Boolean {
        return super.contains(element)
    }

    override fun remove(element: Int?): Boolean {
        return super.remove(element)
    }

    // Drops the oldest element when full instead of failing
    override fun add(element: Int): Boolean {
        if(super.remainingCapacity() == 0) {
            remove()
        }

        return super.add(element)
    }

    /**
     * Returns the most recently added value, or null when empty, taken from an array snapshot in
     * head-to-tail order.
     */
    fun peekTail(): Int? {
        if(this.toTypedArray().isNotEmpty()) {
            return this.toTypedArray().last()
        } else {
            return null;
        }
    }
}
