/*
 * Checks decodeQrLuminance on a synthetic camera luma plane: a QR matrix drawn by ZXing into a
 * buffer whose rows are wider than the image, so the decoder must keep to the row stride, plus a
 * blank plane for the case with no code.
 */
package com.example.ui.components

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.nio.ByteBuffer

class QrScannerTest {
    /** A camera Y plane: dark modules as 0, light as 255, each row padded to rowStride bytes. */
    private fun lumaFrame(text: String?, size: Int, rowStride: Int): ByteBuffer {
        val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, size, size) }
        val frame = ByteBuffer.allocate(rowStride * size)
        for (y in 0 until size) for (x in 0 until rowStride) {
            // Columns from size up to rowStride are row padding and stay light; 255.toByte()
            // stores the byte 255 as a signed Kotlin Byte.
            frame.put(y * rowStride + x, if (matrix != null && x < size && matrix[x, y]) 0 else 255.toByte())
        }
        return frame
    }

    @Test
    fun decodesAQrCodeFromAPaddedLuminancePlane() {
        val payload = """{"sipUsername":"1001","sipPassword":"secret","sipDomain":"127.0.0.1","transport":"UDP"}"""
        assertEquals(payload, decodeQrLuminance(lumaFrame(payload, 240, 256), 256, 240, 240))
        assertNull(decodeQrLuminance(lumaFrame(null, 240, 256), 256, 240, 240))
    }
}
