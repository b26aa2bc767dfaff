/*
 * Holds a sampled spectrum and derives color from it. toColorData integrates 10 nm samples into
 * XYZ under a reference white, and toRgbValue builds on that result. interpolate evaluates a
 * natural cubic spline whose coefficients are built on the first call and cached in private
 * fields.
 */
package com.dalsatra.universalsdk

import kotlin.math.pow

class SpectralData internal constructor(override val lambda: IntArray,
                                        override val value: FloatArray,
                                        override val mode: ScanMode = ScanMode.M2
                               ): ISpectralData {
  /**
   * Read from the first two wavelengths only, and -1 when fewer than two exist; for 400, 410 and
   * so on it gives 10.
   */
  override val interval: Int
    get() = if (lambda.size < 2) -1 else lambda[1] - lambda[0]
  /**
   * Returns null unless the spacing is exactly 10 and both arrays have the same length; otherwise
   * XYZ is computed and then converted to the requested type.
   */
  override fun toColorData(reference: ReferenceWhite, type: IColorData.ColorType): IColorData? =
    if (interval != 10 || lambda.size != value.size) null else ColorData(
      ColorUtils.spectral10ToXyz(
        lambda,
        value,
        reference.illuminant,
        reference.observer
      ),
      reference,
      mode
    ).convertTo(type)
  /**
   * Returns null whenever toColorData would; the sRGB conversion uses the reference white's own
   * XYZ.
   */
  override fun toRgbValue(reference: ReferenceWhite): IntArray? = toColorData(reference, IColorData.ColorType.CIEXYZ)?.run {
    ColorUtils.xyzToSrgb(value, reference.xyz)
  }
  
  private var cubicCoefficients: FloatArray? = null
  private var secondDerivatives: FloatArray? = null
  private var slopes: FloatArray? = null
  
  override fun interpolate(lambdaTarget: Float): Float {
    if (value.size < 2 || value.size != lambda.size) return Float.NaN
    if (cubicCoefficients == null || secondDerivatives == null || slopes == null) if (value.size >= 2 && value.size == lambda.size) {
      // Natural cubic spline: solve the tridiagonal system for the second derivatives
      var h = FloatArray(size = value.size - 1, init = { i -> (lambda[i + 1] - lambda[i]).toFloat() })
      var alpha: FloatArray
      run {
        alpha = FloatArray(size = value.size - 2, init = { i ->
          6f * ((value[i + 2] - value[i + 1]) / h[i + 1] - (value[i + 1] - value[i]) / h[i])
        })
      }
      var A = FloatArray(size = value.size - 2, init = { i ->
        2f * h[i] + 2f * h[i + 1]
      })
      var B = FloatArray(size = value.size - 2, init = { i ->
        if (i < value.size - 2) h[i + 1] else 0f
      })
      var C = FloatArray(size = value.size - 2, init = { i ->
        if (i > 0) h[i] else 0f
      })
      var D = FloatArray(value.size) { 0f }
      for (i in 1 until (value.size - 2)) {
        val d = C[i] / A[i - 1]
        
        A[i] -= d * B[i - 1]
        alpha[i] -= d * alpha[i - 1]
        D[i] = d
      }
      // With two samples there is no inner point, so the spline is the straight line between them.
      if (value.size > 2) D[value.size - 2] = alpha[value.size - 3] / A[value.size - 3]
      for (i in value.size - 3 downTo 1) {
        D[i] = (alpha[i - 1] - B[i - 1] * D[i + 1]) / A[i - 1]
      }
      // Zero curvature at both ends is what makes the spline natural.
      D[0] = 0.0f
      D[value.size - 1] = 0.0f
      
      slopes = FloatArray(size = value.size - 1) { i -> (value[i + 1] - value[i]) / h[i] - h[i] * (2 * D[i] + D[i + 1]) / 6 }
      secondDerivatives = D
      cubicCoefficients = FloatArray(size = value.size - 1) { i -> (D[i + 1] - D[i]) / h[i] }
    }
    // Picks the last segment start at or below the target, which assumes ascending wavelengths.
    // For samples at 400, 410 and 420 and a target of 415, this gives i = 1 and dx = 5. Targets
    // below the first sample use segment 0 with a negative dx.
    var i = 0
    for (index in 0 until (lambda.size - 1) ) {
      if (lambda[index] <= lambdaTarget) i = index
    }
    var dx = (lambdaTarget - lambda[i])
    return value[i] + (slopes?.get(i) ?: 0f) * dx + 0.5f * (secondDerivatives?.get(i) ?: 0f) * dx.pow(2) + (cubicCoefficients?.get(i) ?: 0f) * dx.pow(3) / 6
  }
}
