/*
 * Presets read by MyTranscoder.transcode; only Q720p selects the larger output.
 */
package com.obbelio.Transcode;

public enum VideoQuality {
    Q480p,
    Q720p,
}
