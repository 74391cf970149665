/*
 * Binds to one fragment at construction and reads or writes its ivlikeBtnView through that bound
 * receiver, while getOwner, name and getSignature describe the property to Kotlin reflection.
 */
package com.garverel.farwide.screens.fragments

import android.widget.ImageView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/* Mutable reference to the ivlikeBtnView property of a FeedHomeFragment. */
internal class FeedHomeFragmentIvlikeBtnViewRef(feedHomeFragment: FeedHomeFragment) : MutablePropertyReference0(feedHomeFragment) {
    override fun get(): Any? {
        return (receiver as FeedHomeFragment).ivlikeBtnView
    }

    /**
     * The value is cast to ImageView, so passing null or any other type throws instead of storing
     * it.
     */
    override fun set(value: Any?) {
        (receiver as FeedHomeFragment).ivlikeBtnView = value as ImageView
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(FeedHomeFragment::class.java)
    }

    override val name: String
        get() = "ivlikeBtnView"

    override fun getSignature(): String {
        return "getIvlikeBtnView()Landroid/widget/ImageView;"
    }
}
