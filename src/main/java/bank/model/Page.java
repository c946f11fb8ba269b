package bank.model;

import java.util.Collections;
import java.util.List;

public final class Page<T> {


	protected int pageIndex = 0;


	protected int pageSize = 10;


	protected String sortField = null;

	 
	protected String sortOrder = null;

	 
	protected boolean ascending = true;

	 
	/**
	 * Starts as an immutable empty list, so adding to it before setItems throws.
	 */
	protected List<T> items = Collections.emptyList();

	 
	protected int totalCount = -1;

	 
	public final int getPageIndex() {
		return pageIndex;
	}

	 
	/**
	 * Negative values are clamped to 0, so pageIndex never goes below zero.
	 */
	public final void setPageIndex(int newPageIndex) {
		pageIndex = newPageIndex;

		if (pageIndex < 0) {
			pageIndex = 0;
		}
	}

	/*
	 * 获取页面大小
	 */
	public final int getPageSize() {
		return pageSize;
	}

	/*
	 * 设置数据
	 */
	public final void setItems(List<T> newItems) {
		// Stored as given. Null replaces the empty default.
		items = newItems;
	}

	public final List<T> getItems() {
		return items;
	}

	/*
	 * 设置件数
	 */
	public final void setTotalCount(int newTotal) {
		totalCount = newTotal;
	}

	/**
	 * Get the total number of pages of data.
	 *
	 * @return The total number of pages, or -1 if there is not enough
	 *         information present to calculate this value.
	 */
	public final int getPageCount() {
		if (totalCount < 0) {
			return -1;
		}
		// Ceiling division: 25 items at pageSize 10 give 2 pages, plus 1 for the remainder, so 3.
		int pageCount = totalCount / pageSize;

		if ((totalCount % pageSize) > 0) {
			pageCount++;
		}
		return pageCount;

	}

	/**
	 * Determine if there is another page of data.
	 *
	 * @return True if there is another page of data.
	 */
	public final boolean hasNext() {
		// False whenever the page count is -1, since pageIndex + 1 is at least 1.
		return ((pageIndex + 1) < getPageCount());
	}

	/**
	 * Determine if there is a previous page of data.
	 *
	 * @return True if there is a previous page of data, false if we are at the
	 *         first page of data now.
	 */
	public final boolean hasPrevious() {
		return ((pageIndex - 1) >= 0);
	}

}
