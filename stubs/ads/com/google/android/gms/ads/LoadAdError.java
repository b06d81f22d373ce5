// Stand-in for the ad network's load failure (no ad service is here).
package com.google.android.gms.ads;

public class LoadAdError {

	private final String message;

	public LoadAdError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
