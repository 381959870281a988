/*
 * Stand-in for ML Kit's Google code scanner (play-services-code-scanner), which needs Google Play
 * services and a camera. The camera's frame is the image file named by the system property
 * "bezpecko.scan.image"; its QR code is read with zxing. No setting, no readable image or no
 * QR code in it fails the Task, as a scan that could not run.
 */
package com.google.mlkit.vision.codescanner

import android.content.Context
import android.graphics.BitmapFactory
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class GmsBarcodeScannerOptions private constructor() {
    class Builder {
        /** The stand-in reads QR codes only, the one format that the app asks for. */
        fun setBarcodeFormats(format: Int, vararg more: Int) = this
        fun build() = GmsBarcodeScannerOptions()
    }
}

class GmsBarcodeScanner internal constructor() {
    /**
     * The real scanner opens a camera screen and completes its Task later, or cancels it; here the
     * Task is already complete when returned.
     */
    fun startScan(): Task<Barcode> = try {
        val path = System.getProperty(IMAGE) ?: throw IllegalStateException("$IMAGE is not set")
        val bmp = BitmapFactory.decodeFile(path) ?: throw IllegalStateException("cannot read $path")
        val pixels = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, pixels)))
        Tasks.forResult(Barcode(QRCodeReader().decode(image).text))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    companion object {
        const val IMAGE = "bezpecko.scan.image"
    }
}

object GmsBarcodeScanning {
    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner()
}
