/*
 * Carries no message or fields, so catchers can tell it apart only by its type.
 */
package com.torvofen

class Paused : Exception()
