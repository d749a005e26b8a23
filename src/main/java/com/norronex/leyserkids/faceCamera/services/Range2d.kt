/*
 * Holds start and end coordinates on the X and Y axes.
 */
package com.norronex.leyserkids.faceCamera.services

data class Range2d(
    val startX: Int,
    val endX: Int,
    val startY: Int,
    val endY: Int,
)
