package com.oblano.color.model

data class CurvePoint(val x: Float, val y: Float)
