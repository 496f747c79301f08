package com.example

// Default item lambda: yields null for every item
internal val LogsTabNullKeyLambda: (Any?) -> Nothing? = { null }
