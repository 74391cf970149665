/*
 * Pairs a bitmap decoded from a drawable resource with a mutable position point and an integer id.
 * The coordinate getters and setters read and write that point directly, and the width and height
 * come from the bitmap.
 */
package com.garverel.farwide.customviews

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.util.Log

class ColorBall(context: Context, resourceId: Int, point: PointF, id: Int) {

    companion object

    // can be any image
    var bitmap: Bitmap? = null
    /**
     * This is the same PointF passed to the constructor, so changes made through setX or setY are
     * seen by any other holder of that object.
     */
    var point: PointF
    var mContext: Context
    var iD: Int = 0


    fun getWidthOfBall(): Int {
        // Throws NullPointerException when decoding failed and the bitmap stayed null.
        return bitmap?.width ?: throw NullPointerException()
    }

    fun getHeightOfBall(): Int {
        return bitmap?.height ?: throw NullPointerException()
    }

    fun getX(): Float {
        return point.x
    }

    fun getY(): Float {
        return point.y
    }




    fun setX(centerX: Int) {
        point.x = centerX.toFloat()
    }

    fun setY(centerY: Int) {
        point.y = centerY.toFloat()
    }

    init {
        context.resources.getDrawable(resourceId)
        try {
            // An OutOfMemoryError here is caught and logged, which leaves the bitmap null.
            bitmap = BitmapFactory.decodeResource(context.resources, resourceId)
        } catch (ex: OutOfMemoryError) {
            Log.d("Bitmap error", ex.message ?: throw NullPointerException())
        }
        mContext = context
        this.point = point
        this.iD = id
    }
}
