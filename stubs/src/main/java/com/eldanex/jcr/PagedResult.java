/* Part of the stand-in for the Eldanex platform package com.eldanex.jcr (the paged query result), written from this project's calls. */
package com.eldanex.jcr;

import com.eldanex.base.util.IPagedResult;
import com.eldanex.common.util.ItemBean;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Pages of a query's hits. The query runs at the first next(); its hit paths are kept and each
 * page reads the next pageSize items that still exist. next() throws NoSuchElementException once
 * no items are left.
 */
final class PagedResult implements IPagedResult {
	private final JCRService service;
	private final String query;
	private final int pageSize;
	private List<String> paths;
	private int cursor;

	PagedResult(JCRService service, String query, int pageSize) {
		if (pageSize <= 0) {
			throw new IllegalArgumentException("page size must be positive: " + pageSize);
		}
		this.service = service;
		this.query = query;
		this.pageSize = pageSize;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public synchronized List next() {
		if (paths == null) {
			try {
				paths = service.queryPaths(query);
			}
			catch (Exception e) {
				throw new IllegalStateException("query failed: " + e.getMessage(), e);
			}
		}
		List<ItemBean> page = new ArrayList<ItemBean>();
		while (page.size() < pageSize && cursor < paths.size()) {
			try {
				ItemBean bean = service.getItemByJcrPath(paths.get(cursor++));
				if (bean != null) {
					page.add(bean);
				}
			}
			catch (Exception e) {
				throw new IllegalStateException("reading " + paths.get(cursor - 1) + " failed: " + e.getMessage(), e);
			}
		}
		if (page.isEmpty()) {
			throw new NoSuchElementException("no more items");
		}
		return page;
	}
}
