/*
 * Pairs a key fixed at construction with an Android Bundle assigned later.
 */
package bank.model;

import android.os.Bundle;

public final class BundleHolder  {

	public BundleHolder(String k) {
		this.key = k;
	}
	private String key;
	
	public Bundle bundle;

}
