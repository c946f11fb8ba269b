// Stand-in for the Pili streaming SDK's FocusIndicator (the SDK can't be had here).
package com.pili.pldroid.streaming.ui;

public interface FocusIndicator {

	void showStart();

	void showSuccess(boolean timeout);

	void showFail(boolean timeout);

	void clear();
}
