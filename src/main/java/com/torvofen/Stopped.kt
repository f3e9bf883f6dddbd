package com.torvofen

class Stopped : Exception()
