// Stand-in for the ad network's request (no ad service is here): a plain request with nothing in it.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
