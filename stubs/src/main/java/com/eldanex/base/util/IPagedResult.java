/* Stand-in for the Eldanex platform interface com.eldanex.base.util.IPagedResult, written from this project's calls. */
package com.eldanex.base.util;

import java.util.List;

/**
 * A query result read page by page.
 */
public interface IPagedResult {
	/**
	 * The next page of items.
	 *
	 * @throws java.util.NoSuchElementException after the last page
	 */
	@SuppressWarnings("rawtypes")
	List next();
}
