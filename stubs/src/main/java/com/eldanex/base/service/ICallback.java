/* Stand-in for the Eldanex platform class com.eldanex.base.service.ICallback, written from this project's calls. */
package com.eldanex.base.service;

/** Callback of EventService subscribers and other notifications. */
@FunctionalInterface
public interface ICallback {
	void call(Object sender, Object data);
}
