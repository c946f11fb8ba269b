package bank.custom.ui;

/**
 * Hears which page a BusinessView shows.
 */
public interface OnPageSelectedListener {
	void onPageSelected(int page);
}
