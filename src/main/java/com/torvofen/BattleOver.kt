package com.torvofen

/**
 * Carries no message or cause; only the type tells callers what happened.
 */
class BattleOver : Exception()
