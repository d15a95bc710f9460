/*
 * Stand-in for the Google Mobile Ads banner view, an ad service that is not rebuilt here: the
 * player only declares a field of this type.
 */
package com.google.android.gms.ads;

public class AdView {
}
