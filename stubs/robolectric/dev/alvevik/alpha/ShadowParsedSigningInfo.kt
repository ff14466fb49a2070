package dev.alvevik.alpha

import android.content.pm.SigningInfo
import org.robolectric.annotation.Implements

/**
 * STAND-IN for a part of the host: Robolectric's own SigningInfo shadow answers only with signers
 * a test sets on it, so a SigningInfo the package parser read from a real APK reports none. Named
 * in robolectric.properties `shadows=`, this one takes its place and leaves SigningInfo's own code
 * to answer from its signing details.
 */
@Implements(SigningInfo::class)
class ShadowParsedSigningInfo
