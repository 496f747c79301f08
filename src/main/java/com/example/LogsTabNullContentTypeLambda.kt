package com.example

// Default content type lambda: yields null for every item
internal val LogsTabNullContentTypeLambda: (Any?) -> Nothing? = { null }
