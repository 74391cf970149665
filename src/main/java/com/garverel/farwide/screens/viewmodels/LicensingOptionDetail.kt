/*
 * Holds one license option's sequence ids, name, price, residency, section and details, all
 * mutable and required.
 */
package com.garverel.farwide.screens.viewmodels

data class LicensingOptionDetail(
    var licenseSeq: Int,
    var licenseName: String,
    var seasonSeq: Int,
    var regionSeq: Int,
    var price: String,
    var residency: String,
    var section: String,
    var licenseDetails: String
)
