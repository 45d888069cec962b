/*
 * Ad listener that overrides none of AdListener's callbacks.
 */
package com.torrabex.hifi;

import com.google.android.gms.ads.AdListener;

final class NoOpAdListener extends AdListener {
}
