/* Stand-in for the Eldanex platform interface com.eldanex.jcr.IJCRService, written from this project's calls. */
package com.eldanex.jcr;

import com.eldanex.base.util.IPagedResult;
import com.eldanex.common.util.ItemBean;

import java.util.List;

/**
 * Content store of item beans addressed by absolute paths ("/be/gbe/accounts/12").
 * Every bean it returns carries its path in the property PATH.
 */
public interface IJCRService {
	/**
	 * Stores the bean as child bean.getName() of parentPath (missing ancestors are created);
	 * an existing child of that name gets the bean's property set. Returns the stored bean.
	 */
	ItemBean add(String parentPath, ItemBean bean);

	/** The item at absPath, or null when there is none. */
	ItemBean getItemByPath(String absPath);

	/** The direct children of absPath; empty when the path does not exist. */
	List<ItemBean> getItemsByPath(String absPath);

	/** Runs a query built by {@link Queries} (text may be appended, e.g. an ORDER BY clause). */
	List<ItemBean> getItemsByQuery(String query) throws Exception;

	/** Pages of a query built by {@link Queries}; next() throws NoSuchElementException after the last page. */
	IPagedResult getPagedResult(String query, int pageSize);

	/** Writes the bean's whole property set to bean.getPath(); properties it lacks are removed. */
	void update(ItemBean bean);

	/** Creates every missing node down to absPath. */
	void createPath(String absPath);

	/** Removes absPath with its subtree; nothing happens when it does not exist. */
	void delete(String absPath);

	/** Moves the item at srcAbsPath into the folder destFolder (created if missing), replacing an item of the same name there. */
	void move(String srcAbsPath, String destFolder);

	/** Logs out and shuts the repository down. */
	void shutdown();
}
