package com.torvofen

/** Seconds on a monotonic clock. */
fun now(): Double = System.nanoTime() / 1e9
