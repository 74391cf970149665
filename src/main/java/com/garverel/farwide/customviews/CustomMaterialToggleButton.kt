/*
 * A MaterialButton whose toggle can only turn it on: tapping a checked button does nothing. It can
 * still be unchecked by calling setChecked(false) directly.
 */
package com.garverel.farwide.customviews

import android.content.Context
import android.util.AttributeSet

class CustomMaterialToggleButton : com.google.android.material.button.MaterialButton {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun toggle() {
        if (!isChecked)
        super.toggle()
    }

}
