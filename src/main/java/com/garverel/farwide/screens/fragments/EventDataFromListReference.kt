/*
 * Mutable property reference bound to one EventsNewDetail. It reads and writes that object's
 * eventDataFromList and reports the property's name, getter signature and owning class for
 * reflection.
 */
package com.garverel.farwide.screens.fragments

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import kotlinx.serialization.json.JsonObject

internal class EventDataFromListReference(detail: EventsNewDetail) : MutablePropertyReference0 (detail) {
    override fun get(): Any? {
        return (receiver as EventsNewDetail).eventDataFromList
    }

    /**
     * The value is cast to JsonObject, so null or any other type throws instead of being stored.
     */
    override fun set(value: Any?) {
        (receiver as EventsNewDetail).eventDataFromList = value as JsonObject
    }

    override fun getSignature(): String =
        "getEventDataFromList()Lkotlinx/serialization/json/JsonObject;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(EventsNewDetail::class.java)

    override val name: String get() = "eventDataFromList"

}
