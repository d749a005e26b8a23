/*
 * Converts camera YUV frames into bitmaps and scores how sharp a bitmap is. A frame's planes are
 * copied into one byte array through YuvByteBuffer and passed to Toolkit for RGB conversion.
 * calculateBlurOutput convolves the bitmap with a 3x3 Laplacian kernel and reduces the result to
 * its brightest red value.
 */
package com.norronex.leyserkids.faceCamera.services

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.media.Image

class ImageService {
    fun yuvImageToBitmap(image: Image, format: Int = ImageFormat.NV21): Bitmap {
        val byteArray = image2byteArray(image)
        return Toolkit.yuvToRgbBitmap(byteArray, image.width, image.height, format)
    }

    fun calculateBlurOutput(bitmap: Bitmap):Float {
        val output = Toolkit.convolve(bitmap, COEFFICIENTS, null)
        // Divides by 255 to map a greyscale peak onto 0..1; for example, a brightest red of 51
        // gives 0.2.
        return mostLuminousIntensityFromGreyscaleBitmap(output).toFloat() / COLOR_MAX
    }

    private fun image2byteArray(image: Image) : ByteArray {
        val yuvBuffer = YuvByteBuffer(image)
        val byteArray = ByteArray(yuvBuffer.buffer.capacity())
        yuvBuffer.buffer.get(byteArray)

        return byteArray
    }

    private fun mostLuminousIntensityFromGreyscaleBitmap(bitmap: Bitmap):Int {
        bitmap.setHasAlpha(false)
        val array = IntArray(bitmap.height * bitmap.width)
        bitmap.getPixels(array, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Only red is read, which assumes a greyscale input whose channels match; because the fold
        // starts at -1, a bitmap with no pixels returns -1.
        return array.fold(-1) { acc, i ->
            val output = Color.red(i)
            if (output > acc) {
                return@fold output
            }
            return@fold acc
        }
    }

    companion object {
        private val COEFFICIENTS = floatArrayOf( 0F, 1F, 0F,  1F, -4F, 1F,  0F, 1F, 0F )
        private const val COLOR_MAX = 255
    }
}
