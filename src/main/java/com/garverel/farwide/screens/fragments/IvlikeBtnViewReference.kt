/*
 * Exposes a FeedNewGroupFragment's ivlikeBtnView as a bound, mutable property reference, so reads
 * and writes go through the fragment held as receiver. It also adds an extension property that
 * lets code read and write a MyFeedPostsListFragment's ivlikeBtnView.
 */
package com.garverel.farwide.screens.fragments

import android.widget.ImageView

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class IvlikeBtnViewReference(fragment: FeedNewGroupFragment) : MutablePropertyReference0(
    fragment
) {
    override fun get(): Any? {
        return (receiver as FeedNewGroupFragment).ivlikeBtnView
    }

    /**
     * The incoming value is cast to ImageView before it is stored.
     */
    override fun set(value: Any?) {
        (receiver as FeedNewGroupFragment).ivlikeBtnView = value as ImageView
    }

    override val name: String
       get() = "ivlikeBtnView"


    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(
            FeedNewGroupFragment::class.java)
    }

    /**
     * The JVM getter descriptor: no arguments, returning ImageView.
     */
    override fun getSignature(): String {
        return "getIvlikeBtnView()Landroid/widget/ImageView;"
    }

}

var MyFeedPostsListFragment.ivlikeBtnViewReference: ImageView?
    get() = ivlikeBtnView
    set(value) {
        ivlikeBtnView = value
    }
