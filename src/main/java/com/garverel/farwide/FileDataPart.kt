/*
 * Holds a file's name, bytes and type, flagged when a thumbnail.
 */
package com.garverel.farwide

class FileDataPart(var fileName: String?, var data: ByteArray, var type: String,var isThumbNail:Boolean=false)
