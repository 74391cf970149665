/*
 * Loads images from app resources, assets or gallery Uris at reduced size, and saves bitmaps into
 * the shared MediaStore image collection. Each loader decodes twice: a bounds-only pass fills
 * outWidth and outHeight, calculateInSampleSize turns those into a power-of-two divisor, and the
 * second pass decodes the subsampled pixels. storeImage inserts a MediaStore row first and then
 * writes JPEG data into it, deleting the row again if writing fails; getBitmapUri goes through it
 * to return a content Uri.
 */
package com.garverel.farwide

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import java.io.ByteArrayOutputStream
import java.io.IOException

object BitmapUtils {
    private val TAG = BitmapUtils::class.java.simpleName


    fun decodeSampledBitmapFromResource(
        res: Resources?,
        resId: Int,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap {
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // With inJustDecodeBounds set, this returns null and allocates no pixels; only the out
        // fields of options are filled.
        BitmapFactory.decodeResource(res, resId, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeResource(res, resId, options)
    }

    fun getBitmapFromAssets(context: Context, fileName: String?, width: Int, height: Int): Bitmap? {
        val assetManager = context.assets

        var bitmap: Bitmap? = null
        try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // The bounds pass consumes the stream, so the asset is opened a second time for the
            // real decode; a null fileName throws here, outside the IOException catch.
            assetManager.open(fileName!!).use { BitmapFactory.decodeStream(it, null, options) }
            options.inSampleSize = calculateInSampleSize(options, width, height)
            options.inJustDecodeBounds = false
            bitmap = assetManager.open(fileName).use { istr -> BitmapFactory.decodeStream(istr, null, options) }
        } catch (e: IOException) {
        }

        return bitmap
    }

    fun getBitmapFromGallery(context: Context, path: Uri?, width: Int, height: Int): Bitmap? {
        val bitmap: Bitmap? = null
        var imagePath: String? = null
        if (path != null) {
            // Reads the file-system path from the MediaStore DATA column and decodes from that
            // path rather than from the Uri's stream.
            val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
            val cursor = context.contentResolver.query(path, filePathColumn, null, null, null)
            cursor?.moveToFirst()
            val columnIndex = cursor?.getColumnIndex(filePathColumn[0]) ?: 0
            // If the query returns no cursor, the path ends up empty and the method falls through
            // to return null.
            imagePath = cursor?.getString(columnIndex) ?: ""
            cursor?.close()

            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            if (imagePath.length > 0) {
                BitmapFactory.decodeFile(imagePath, options)
                options.inSampleSize = calculateInSampleSize(options, width, height)

                // Decode image data into Bitmap
                options.inJustDecodeBounds = false
                return BitmapFactory.decodeFile(imagePath, options)
            }
        }

        return bitmap
    }


    private fun calculateInSampleSize(
        options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int
    ): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        // An image no larger than the request in either dimension keeps inSampleSize 1.
        if (height > reqHeight || width > reqWidth) {

            val halfHeight = height / 2
            val halfWidth = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    fun storeImage(contentResolver: ContentResolver, source: Bitmap?, title: String?, description: String?): String? {
        val imageValues = ContentValues()
        imageValues.put(MediaStore.Images.Media.TITLE, title)
        imageValues.put(MediaStore.MediaColumns.DISPLAY_NAME, description)
        imageValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        // DATE_ADDED is in seconds, while DATE_TAKEN, set only from Android 10 on, is in
        // milliseconds, matching MediaStore's units for those columns.
        imageValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imageValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        }

        var url: Uri? = null
        var result: String? = null
        try {
            url = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageValues)
            // A null source still leaves the inserted row in place with no image data, and its Uri
            // is returned.
            if (source != null && url != null) {
                result = url.toString()
                // Written at JPEG quality 50; use closes the stream even if compress throws.
                contentResolver.openOutputStream(url).use { imageOut ->
                    source.compress(
                        Bitmap.CompressFormat.JPEG,
                        50,
                        imageOut
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (url != null) {
                // Removes the row inserted above so a failed write leaves no empty entry in the
                // shared image collection.
                contentResolver.delete(url, null, null)
                url = null
            }
            result = null
        }

        // result is only ever set to url.toString() or null, so this returns the Uri string or null.
        return url?.toString() ?: result
    }

    private fun storeThumbnail(
        cr: ContentResolver,
        source: Bitmap,
        id: Long,
        width: Float,
        height: Float,
        kind: Int
    ): Bitmap? {
        var source: Bitmap? = source

        // Create the matrix to scale it
        val matrix = Matrix()

        // Scale factors map the source to the target size, e.g. a 400x200 source with width 100
        // and height 50 gives 0.25 on both axes and a 100x50 thumbnail.
        val scaleX = width / source!!.width
        val scaleY = height / source.height

        matrix.setScale(scaleX, scaleY)

        source = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)

        val values = ContentValues(4)

        values.put(MediaStore.Images.Thumbnails.KIND, kind)
        values.put(MediaStore.Images.Thumbnails.IMAGE_ID, id.toInt())

        values.put(MediaStore.Images.Thumbnails.HEIGHT, source!!.height)
        values.put(MediaStore.Images.Thumbnails.WIDTH, source.width)

        var url: Uri? = null
        try {
            url = cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values)

            val thumbOut = cr.openOutputStream(url!!)
            source.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut)
            thumbOut!!.close()
        } catch (ignored: IOException) {
            source = null
        }

        return source
    }


    fun getBitmapUri(context: Context, bitmap: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        bitmap.compress(
            Bitmap.CompressFormat.JPEG,
            100,
            bytes
        )
        // The second argument makes the copy mutable; the copy, not the caller's bitmap, is what
        // gets stored.
        val btm = bitmap.copy(bitmap.config, true)

        val cr = context.contentResolver
        return Uri.parse(storeImage(cr, btm, "myImage", "").toString())
    }
}
