/*
 * The image operations that ImageService uses, in plain Kotlin: NV21 to an ARGB_8888 bitmap, and a 3x3
 * convolution of each colour channel.
 */
package com.norronex.leyserkids.faceCamera.services

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat

object Toolkit {
    fun yuvToRgbBitmap(yuv: ByteArray, width: Int, height: Int, format: Int): Bitmap {
        require(format == ImageFormat.NV21) { "Only NV21 is supported" }
        val pixels = IntArray(width * height)
        val chromaStart = width * height
        val chromaRowLength = (width + 1) / 2 * 2
        for (row in 0 until height) {
            for (col in 0 until width) {
                val y = (yuv[row * width + col].toInt() and 0xff) - 16
                val chroma = chromaStart + (row / 2) * chromaRowLength + (col / 2) * 2
                val v = (yuv[chroma].toInt() and 0xff) - 128
                val u = (yuv[chroma + 1].toInt() and 0xff) - 128
                val r = 1.164f * y + 1.596f * v
                val g = 1.164f * y - 0.392f * u - 0.813f * v
                val b = 1.164f * y + 2.017f * u
                pixels[row * width + col] = Color.rgb(clamp(r), clamp(g), clamp(b))
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Convolves red, green and blue with the 3x3 [coefficients] (row by row); alpha is kept, edge pixels are
     * repeated outside the image, results are clamped to 0..255. With a [restriction], only that range is
     * convolved and the rest of the output is the input.
     */
    fun convolve(bitmap: Bitmap, coefficients: FloatArray, restriction: Range2d?): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val input = IntArray(width * height)
        bitmap.getPixels(input, 0, width, 0, 0, width, height)
        val output = input.copyOf()
        val range = restriction ?: Range2d(0, width, 0, height)
        for (y in range.startY until range.endY) {
            for (x in range.startX until range.endX) {
                var r = 0f
                var g = 0f
                var b = 0f
                for (dy in -1..1) {
                    for (dx in -1..1) {
                        val pixel = input[(y + dy).coerceIn(0, height - 1) * width + (x + dx).coerceIn(0, width - 1)]
                        val k = coefficients[(dy + 1) * 3 + dx + 1]
                        r += Color.red(pixel) * k
                        g += Color.green(pixel) * k
                        b += Color.blue(pixel) * k
                    }
                }
                output[y * width + x] = Color.argb(Color.alpha(input[y * width + x]), clamp(r), clamp(g), clamp(b))
            }
        }
        return Bitmap.createBitmap(output, width, height, Bitmap.Config.ARGB_8888)
    }

    private fun clamp(value: Float): Int = value.toInt().coerceIn(0, 255)
}
