/*
 * Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning-common): the scanned code's
 * text, as the code scanner stand-in gives it.
 */
package com.google.mlkit.vision.barcode.common

/**
 * The real Barcode also reports the format, corner points and typed values.
 */
class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
