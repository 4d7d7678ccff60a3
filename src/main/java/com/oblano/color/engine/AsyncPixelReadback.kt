/*
 * Reads the current framebuffer back as RGBA bytes through one pixel pack buffer without stalling
 * the caller. enqueue records a readback and a fence; poll checks that fence without waiting and,
 * once the GPU has finished, maps the buffer, passes it to the callback, then unmaps it and clears
 * the fence. Only one readback may be outstanding, so enqueue throws while pending is true.
 * release deletes the GL objects, while onContextLost only forgets handles that died with their
 * context.
 */
package com.oblano.color.engine

import android.opengl.GLES30
import java.nio.ByteBuffer

/**
 * 低开销直方图读回：使用单个 PIXEL_PACK_BUFFER，读取与同步都不会阻塞帧循环。
 */
internal class AsyncPixelReadback {
    private var bufferId = 0
    private var fence = 0L
    private var size = 0

    val pending: Boolean
        get() = fence != 0L

    fun enqueue(width: Int, height: Int) {
        check(!pending)
        if (bufferId == 0) {
            val ids = IntArray(1)
            GLES30.glGenBuffers(1, ids, 0)
            bufferId = ids[0]
        }
        // Four bytes per RGBA pixel, so a 256x256 read needs 262144 bytes.
        size = width * height * 4
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, bufferId)
        try {
            // Storage is reallocated on every enqueue, so the size may change between reads.
            GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, size, null, GLES30.GL_STREAM_READ)
            // With a pack buffer bound, the last argument is a byte offset into that buffer rather
            // than client memory.
            GLES30.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, 0)
            check(GLES30.glGetError() == GLES30.GL_NO_ERROR) { "直方图异步读取失败" }
            fence = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0)
            check(fence != 0L) { "无法创建直方图同步标记" }
            // Flushing submits the fence, so later zero-timeout polls can see it signal.
            GLES30.glFlush()
        } finally {
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0)
        }
    }

    fun poll(consume: (ByteBuffer) -> Unit): Boolean {
        if (!pending) return false
        // A zero timeout only queries the fence state and never blocks.
        val state = GLES30.glClientWaitSync(fence, 0, 0L)
        if (state == GLES30.GL_TIMEOUT_EXPIRED) return false
        check(state != GLES30.GL_WAIT_FAILED) { "直方图同步失败" }
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, bufferId)
        try {
            val mapped = GLES30.glMapBufferRange(
                GLES30.GL_PIXEL_PACK_BUFFER,
                0,
                size,
                GLES30.GL_MAP_READ_BIT,
            ) as? ByteBuffer
            checkNotNull(mapped) { "无法读取直方图缓冲" }
            try {
                consume(mapped)
            } finally {
                // Runs even if consume throws; false means the buffer contents were lost while
                // mapped.
                check(GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER)) { "直方图缓冲无效" }
            }
        } finally {
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0)
            // The fence is cleared even on failure, so a later enqueue is allowed again.
            GLES30.glDeleteSync(fence)
            fence = 0L
        }
        return true
    }

    fun release() {
        if (fence != 0L) GLES30.glDeleteSync(fence)
        if (bufferId != 0) GLES30.glDeleteBuffers(1, intArrayOf(bufferId), 0)
        onContextLost()
    }

    fun onContextLost() {
        bufferId = 0
        fence = 0L
        size = 0
    }
}
