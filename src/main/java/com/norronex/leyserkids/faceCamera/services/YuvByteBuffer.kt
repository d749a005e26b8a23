/*
 * Copies a YUV_420_888 camera image into one NV21 buffer: the full Y plane, then V and U interleaved at half
 * resolution, honouring each plane's row and pixel strides.
 */
package com.norronex.leyserkids.faceCamera.services

import android.media.Image
import java.nio.ByteBuffer

class YuvByteBuffer(image: Image) {
    val buffer: ByteBuffer

    init {
        val width = image.width
        val height = image.height
        val chromaWidth = (width + 1) / 2
        val chromaHeight = (height + 1) / 2
        val (yPlane, uPlane, vPlane) = image.planes
        val bytes = ByteArray(width * height + 2 * chromaWidth * chromaHeight)
        var out = 0
        for (row in 0 until height) {
            for (col in 0 until width) {
                bytes[out++] = yPlane.buffer.get(row * yPlane.rowStride + col * yPlane.pixelStride)
            }
        }
        for (row in 0 until chromaHeight) {
            for (col in 0 until chromaWidth) {
                bytes[out++] = vPlane.buffer.get(row * vPlane.rowStride + col * vPlane.pixelStride)
                bytes[out++] = uPlane.buffer.get(row * uPlane.rowStride + col * uPlane.pixelStride)
            }
        }
        buffer = ByteBuffer.wrap(bytes)
    }
}
