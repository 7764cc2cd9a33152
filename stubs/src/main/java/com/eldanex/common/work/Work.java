/* Stand-in for the Eldanex platform class com.eldanex.common.work.Work, written from this project's calls. */
package com.eldanex.common.work;

/**
 * A named unit of work run by a {@link WorkPool}.
 */
public abstract class Work {
	private final String name;

	public Work(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract void execute() throws Exception;
}
