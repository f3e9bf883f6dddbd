package com.torvofen

/** One piece of text read off the screen and its centre. */
class TextHit(val text: String, val x: Double, val y: Double)
