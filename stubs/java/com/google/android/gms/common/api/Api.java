// Stand-in for Google Play services' Api: the key of an API a GoogleApiClient is built with, and its options type.
package com.google.android.gms.common.api;

public final class Api<O> {
}
