package bank.widget.pull;

/**
 * The content child of a PullToRefreshLayout: says whether a drag may pull the header down (the
 * content is at its top) or the footer up (the content is at its end).
 */
public interface PullableView {
	boolean canPullDown();

	boolean canPullUp();
}
