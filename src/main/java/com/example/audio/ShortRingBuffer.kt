/*
 * Fixed-capacity FIFO of 16-bit samples in a circular array: head is the oldest slot, tail the
 * next write slot, and size the count in between. When full, a write overwrites the oldest sample,
 * so memory stays bounded and the newest audio is kept. pop returns 0 when empty.
 */
package com.example.audio

import kotlin.math.min

internal class ShortRingBuffer(private val capacity: Int) {
    private val buf = ShortArray(capacity)
    private var head = 0
    private var tail = 0
    var size: Int = 0
        private set

    fun write(samples: ShortArray, count: Int) {
        val n = min(count, samples.size)
        var i = 0
        while (i < n) {
            if (size == capacity) {
                // Drop oldest sample to cap memory.
                head = (head + 1) % capacity
                size -= 1
            }
            buf[tail] = samples[i]
            tail = (tail + 1) % capacity
            size += 1
            i += 1
        }
    }

    fun writeZeros(count: Int) {
        // Capped at capacity, since extra zeros would only overwrite earlier zeros.
        val n = min(count, capacity)
        var i = 0
        while (i < n) {
            if (size == capacity) {
                head = (head + 1) % capacity
                size -= 1
            }
            buf[tail] = 0
            tail = (tail + 1) % capacity
            size += 1
            i += 1
        }
    }

    fun pop(): Short {
        if (size <= 0) return 0
        val v = buf[head]
        head = (head + 1) % capacity
        size -= 1
        return v
    }

    fun clear() {
        head = 0
        tail = 0
        size = 0
    }
}
