// Stand-in for Google Mobile Ads' AdListener, which no registry here serves. The stand-in
// AdView loads no ad, so it has no event to report.
package com.google.android.gms.ads;

/**
 * Declares none of the real listener's ad callbacks.
 */
public abstract class AdListener {
}
