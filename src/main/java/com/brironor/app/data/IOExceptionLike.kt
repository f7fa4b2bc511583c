package com.brironor.app.data

/** Lightweight IOException stand-in. */
class IOExceptionLike(message: String) : Exception(message)
