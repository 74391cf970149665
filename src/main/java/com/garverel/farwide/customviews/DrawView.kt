/*
 * Draws a dimmed overlay with a clear rectangle whose corners are four draggable corner bitmaps,
 * and lets the user resize that rectangle by touch. The constructors place four ColorBall objects
 * near the screen edges, and each ball's list index equals its id. A touch down picks the ball
 * under the finger and records which diagonal pair it belongs to. Touch moves then reposition that
 * ball within screen-relative limits and realign the other two balls so the corners stay
 * axis-aligned, and each change calls invalidate so onDraw repaints. The companion object exposes
 * the two opposite corner points last used for the clear rectangle.
 */
package com.garverel.farwide.customviews

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.garverel.farwide.R
import kotlin.math.sqrt

/**
 * This Class is drawing a border view with four movable corners.
 */
class DrawView : View {
    /**
     * Each ball's id equals its index here (0 left bottom, 1 right bottom, 2 right top, 3 left
     * top). onDraw and onTouchEvent index this list directly by id, so the order of the add calls
     * must not change.
     */
    private val colorballs = ArrayList<ColorBall>()
    lateinit var canvas: Canvas
    lateinit var point1: PointF
    lateinit var point2: PointF
    lateinit var point3: PointF
    lateinit var point4: PointF
    lateinit var paint: Paint
    /**
     * Id of the ball grabbed on the last touch down, or -1 when the touch hit none; it is not
     * cleared on touch up.
     */
    var balID = 0
    /**
     * When false, onTouchEvent returns false for every event and changes nothing.
     */
    var movableCorners = true
    /**
     * 1 after grabbing ball 0 or 2, 2 after grabbing ball 1 or 3, and -1 when nothing was hit;
     * onDraw treats every value other than 1 like 2.
     */
    var groupId = -1
    val rectf = Rect()

    //create a list of colorballs because we want to have them drawn on the canvas

    constructor(context: Context) : super(context) {
        paint = Paint()
        this.isFocusable = true
        canvas = Canvas()

        setBackgroundColor(Color.parseColor("#55000000"))

        // Initially arrange the ball at the four corners of the screen
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels

        // Integer division before toFloat. With a 1080x1920 display: point1 = (108, 1048), point2
        // = (972, 1048), point3 = (972, 192), point4 = (108, 192).
        point1 = PointF((screenWidth / 10).toFloat(), screenWidth.toFloat() - screenHeight / 60)
        point2 = PointF(screenWidth.toFloat() - screenWidth / 10, screenWidth.toFloat() - screenHeight / 60)
        point3 = PointF(screenWidth.toFloat() - screenWidth / 10, (screenHeight / 10).toFloat())
        point4 = PointF((screenWidth / 10).toFloat(), (screenHeight / 10).toFloat())

        //add the four corners to the list of colorballs
        colorballs.add(ColorBall(context, R.drawable.left_bottom, point1, 0))
        colorballs.add(ColorBall(context, R.drawable.right_bottom, point2, 1))
        colorballs.add(ColorBall(context, R.drawable.right_top, point3, 2))
        colorballs.add(ColorBall(context, R.drawable.left_top, point4, 3))
    }

    /**
     * Unlike the one-argument constructor, this one sets no background colour.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        paint = Paint()
        this.isFocusable = true
        canvas = Canvas()
        findViewById<View>(R.id.drawview).getLocalVisibleRect(rectf)
        // The global call overwrites the result of the local call, so rectf ends up holding the
        // view's visible area in screen coordinates.
        findViewById<View>(R.id.drawview).getGlobalVisibleRect(rectf)

        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels


        point1 = PointF((screenWidth / 10).toFloat(), screenWidth.toFloat() - screenHeight / 60)
        point2 = PointF(screenWidth.toFloat() - screenWidth / 10, screenWidth.toFloat() - screenHeight / 60)
        point3 = PointF(screenWidth.toFloat() - screenWidth / 10, (screenHeight / 10).toFloat())
        point4 = PointF((screenWidth / 10).toFloat(), (screenHeight / 10).toFloat())

        //add the four corners to the list of colorballs
        colorballs.add(ColorBall(context, R.drawable.left_bottom, point1, 0))
        colorballs.add(ColorBall(context, R.drawable.right_bottom, point2, 1))
        colorballs.add(ColorBall(context, R.drawable.right_top, point3, 2))
        colorballs.add(ColorBall(context, R.drawable.left_top, point4, 3))
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {

    }

    companion object {
        /**
         * Shared by every DrawView instance and reassigned on each draw and on touch. They hold
         * references to the point fields themselves, either point1 and point3 or point2 and
         * point4, which are opposite corners.
         */
        var boundPoint1: PointF? = null
        var boundPoint2: PointF? = null
    }

    fun setCornersMovable(enabled: Boolean) {
        movableCorners = enabled
    }

    //draw the dimmed overlay with a transparent crop rectangle
    override fun onDraw(canvas: Canvas) {
        paint.isAntiAlias = true;
        paint.isDither = true;

        paint.color = Color.parseColor("#55000000")
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeWidth = 5f

        // SRC_OUT keeps the source only where the destination is transparent. The mode stays on
        // this shared paint, so the later drawRect and the rectangles drawn in onTouchEvent use it
        // too. Painting the fully transparent colour with this mode clears those pixels.
        paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_OUT))
        canvas.drawPaint(paint)

        // Make the cropped area transparent
        paint.color = Color.parseColor("#00000000")
        // Each edge is shifted by half the ball width so it runs through the middle of the corner
        // bitmaps, which are drawn with their top-left at getX and getY. With point1 (108, 1048),
        // point3 (972, 192) and 60-pixel-wide balls, the clear area is left 138, top 222, right
        // 1002, bottom 1078.
        if (groupId == 1) {
            canvas.drawRect(
                point1.x + colorballs[0].getWidthOfBall() / 2,
                point3.y + colorballs[2].getWidthOfBall() / 2,
                point3.x + colorballs[2].getWidthOfBall() / 2,
                point1.y + colorballs[0].getWidthOfBall() / 2,
                paint
            )
            boundPoint1 = point1
            boundPoint2 = point3

        } else {
            // Used for groupId 2 and also for -1, so the rectangle comes from point2 and point4
            // until ball 0 or 2 has been grabbed.
            canvas.drawRect(
                point2.x + colorballs[1].getWidthOfBall() / 2,
                point4.y + colorballs[3].getWidthOfBall() / 2,
                point4.x + colorballs[3].getWidthOfBall() / 2,
                point2.y + colorballs[1].getWidthOfBall() / 2,
                paint
            )
            boundPoint1 = point2
            boundPoint2 = point4
        }

        //draw all the ball in the colorballs list
        for (ball in colorballs)
            // A fresh default Paint keeps the SRC_OUT mode of the shared paint off the bitmaps.
            canvas.drawBitmap(ball.bitmap!!, ball.getX(), ball.getY(), Paint())
    }

    /**
     * Returns true only when a touch down lands on a ball, or when a move of a grabbed ball
     * finishes with groupId 2; everything else returns false.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        var curRect: Rect
        val eventaction = event.action
        val X = event.x.toInt()
        val Y = event.y.toInt()

        // Freshly created and empty, so its width and height are 0 and every size check against it
        // below passes while the screen dimensions are positive.
        curRect = Rect()

        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        findViewById<View>(R.id.drawview).getLocalVisibleRect(rectf)
        findViewById<View>(R.id.drawview).getGlobalVisibleRect(rectf)
        if (movableCorners) {
            when (eventaction) {

                // Both ids are reset first, so a touch that misses every ball leaves no ball
                // selected for the moves that follow.
                MotionEvent.ACTION_DOWN -> {
                    balID = -1
                    groupId = -1

                    // The first ball in list order that is hit wins, because the loop returns on
                    // it.
                    for (ball in colorballs) {
                        // check if inside the bounds of the ball (circle)
                        // get the center for the ball
                        val centerX = (ball.getX() + ball.getWidthOfBall() / 2).toInt()
                        val centerY = (ball.getY() + ball.getHeightOfBall() / 2).toInt()

                        // calculate the radius from the touch to the center of the ball
                        val radCircle = sqrt(
                            (
                                    ((centerX - X) * (centerX - X)).toDouble() + ((centerY - Y) * (centerY - Y))
                                        .toDouble()
                                )
                        )
                        // The hit radius is the full ball width, measured from the ball's centre.
                        // For a 60-pixel ball at (108, 1048) the centre is (138, 1078), so a touch
                        // at (170, 1078), 32 pixels away, selects it.
                        if (radCircle < ball.getWidthOfBall()) {

                            balID = ball.iD

                            // determine which corners should be moved
                            if (balID == 1 || balID == 3) {
                                // Balls 1 and 3 lie on one diagonal and set groupId 2; balls 0 and
                                // 2 lie on the other and set groupId 1.
                                groupId = 2

                                if (curRect.height() < screenHeight && curRect.width() < screenWidth) {

                                    curRect.left = Math.round(point1.x)
                                    curRect.top = Math.round(point3.y)
                                    curRect.right = Math.round(point3.x)
                                    curRect.bottom = Math.round(point1.y)
                                    // This draws into the canvas field created in the constructor,
                                    // not the one onDraw receives; what appears on screen comes
                                    // from onDraw after invalidate.
                                    canvas!!.drawRect(curRect, paint); //draws rectangle
                                    boundPoint1 = point1
                                    boundPoint2 = point3
                                }
                            } else {
                                groupId = 1


                                if (curRect.height() < screenHeight && curRect.width() < screenWidth) {

                                    curRect.left = Math.round(point2.x)
                                    curRect.top = Math.round(point4.y)
                                    curRect.right = Math.round(point4.x)
                                    curRect.bottom = Math.round(point2.y)
                                    canvas!!.drawRect(curRect, paint); //draws rectangle
                                    boundPoint1 = point2
                                    boundPoint2 = point4
                                }
                            }
                            invalidate()
                            // Consuming the down event makes the view receive the rest of the
                            // gesture. Returning false below, when nothing was hit, means the
                            // later move and up events of that gesture are not delivered here.
                            return true
                        }
                        invalidate()
                    }
                    invalidate()
                    return false
                }
                MotionEvent.ACTION_MOVE -> {


                    // Vertical moves of the bottom corners stop at 80% of the screen height, which
                    // is 1536 on a 1080x1920 display. The minimum gap between corners is 10% of
                    // the width, 108, on both axes.
                    val maxHeightLimit = screenHeight * 0.8
                    val maxWidthLimit = screenWidth * 0.8
                    Log.e("balID", balID.toString())
                    // move the balls the same as the finger
                    if (balID > -1 && balID < 4) {
                        // Each branch moves only the axes whose test passes, so a drag that breaks
                        // one limit still moves along the other axis. For ball 0 on that display,
                        // dragging to X 500 sets x because ball 1's x exceeds 608 and 500 exceeds
                        // 108.
                        if (balID == 0) {
                            // only move the balls that is inside the bounds
                            if (colorballs.get(1).getX().toInt() > X + screenWidth * 0.1 && screenWidth * 0.1 < X)
                                colorballs.get(balID).setX(X)
                            // Ball 0's y changes only if ball 3 is more than 108 above Y, Y stays
                            // under 1536, and ball 1 is already more than 108 below ball 3.
                            if (colorballs.get(3).getY().toInt() < Y - screenWidth * 0.1 && maxHeightLimit > Y) {
                                if (colorballs.get(1).getY().toInt() > colorballs.get(3)
                                        .getY().toInt() + screenWidth * 0.1
                                )
                                    colorballs.get(balID).setY(Y)
                            }
                        } else if (balID == 1) {
                            // Ball 1 mirrors ball 0 on x: ball 0 must lie more than 108 to the
                            // left of X, and X must stay under 90% of the width, which is 972.
                            if (colorballs.get(0).getX().toInt() < X - screenWidth * 0.1 && screenWidth * 0.9 > X)
                                colorballs.get(balID).setX(X)
                            if (colorballs.get(2).getY().toInt() < Y - screenWidth * 0.1 && maxHeightLimit > Y) {
                                if (colorballs.get(0).getY().toInt() > colorballs.get(2)
                                        .getY().toInt() + screenWidth * 0.1
                                )
                                    colorballs.get(balID).setY(Y)
                            }
                        } else if (balID == 2) {
                            if (colorballs.get(3).getX().toInt() < X - screenWidth * 0.1 && screenWidth * 0.9 > X)
                                colorballs.get(balID).setX(X)
                            // The top corners have no 80% bound; ball 2 needs Y above 10% of the
                            // width and at least that gap above ball 1.
                            if (colorballs.get(1).getY().toInt() > Y + screenWidth * 0.1 && screenWidth * 0.1 < Y)
                                colorballs.get(balID).setY(Y)

                        } else if (balID == 3) {
                            if (colorballs.get(2).getX().toInt() > X + screenWidth * 0.1 && screenWidth * 0.1 < X)
                                colorballs.get(balID).setX(X)
                            if (colorballs.get(0).getY().toInt() > Y + screenWidth * 0.1 && screenWidth * 0.1 < Y)
                                colorballs.get(balID).setY(Y)
                        }

                        // Resize other balls as well
                        if (groupId == 1) {
                            // With ball 0 or 2 dragged, balls 1 and 3 copy their coordinates so
                            // the four corners stay an axis-aligned rectangle anchored on that
                            // diagonal.
                            colorballs[1].setX(colorballs[2].getX().toInt())
                            colorballs[1].setY(colorballs[0].getY().toInt())
                            colorballs[3].setX(colorballs[0].getX().toInt())
                            colorballs[3].setY(colorballs[2].getY().toInt())
                            if (curRect.height() < screenHeight && curRect.width() < screenWidth) {

                                val curRect =
                                    Rect(
                                        Math.round(point1.x),
                                        Math.round(point3.y),
                                        Math.round(point3.x),
                                        Math.round(point1.y)
                                    )
                                canvas!!.drawRect(curRect, paint); //draws rectangle
                                boundPoint1 = point1
                                boundPoint2 = point3
                            }
                            invalidate()
                            return false
                        }

                        // Otherwise ball 1 or 3 was dragged, and balls 0 and 2 are realigned to
                        // them the same way.
                        colorballs[0].setX(colorballs[3].getX().toInt())
                        colorballs[0].setY(colorballs[1].getY().toInt())
                        colorballs[2].setX(colorballs[1].getX().toInt())
                        colorballs[2].setY(colorballs[3].getY().toInt())
                        // This tests the empty outer curRect, not the rectangle declared inside,
                        // so it passes whenever both 80% limits are at least 1.
                        if (curRect.height() < maxHeightLimit.toInt() && curRect.width() < maxWidthLimit.toInt()) {

                            val curRect = Rect(
                                Math.round(point2.x),
                                Math.round(point4.y),
                                Math.round(point4.x),
                                Math.round(point2.y)
                            )
                            canvas!!.drawRect(curRect, paint); //draws rectangle
                            boundPoint1 = point2
                            boundPoint2 = point4
                        }

                        invalidate()
                        invalidate()
                        return true

                    }
                    invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    invalidate()
                }
                else -> {
                    invalidate()
                }
            }
        }
        // Also reached when movable corners are off, on up and cancel events, and when a move
        // arrives with no ball selected.
        return false
    }
}
