/*
 * Holds an integer type tag paired with an untyped, mutable payload.
 */
package com.gartavan.camera.ad.model

/**
 * Equality and hashing use both fields, so mutating either field changes them.
 */
data class FeedAdWrap(
    var type: Int,
    var data: Any
)
