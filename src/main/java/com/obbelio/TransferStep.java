/*
 * Ordered transfer phases; TransferModule uses each ordinal as an index into its progress weights.
 */
package com.obbelio;

public enum TransferStep {
    Transcode,
    UploadVideo,
    UploadThumbnail
}
