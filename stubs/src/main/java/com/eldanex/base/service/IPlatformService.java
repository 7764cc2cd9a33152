/* Stand-in for the Eldanex platform class com.eldanex.base.service.IPlatformService, written from this project's calls. */
package com.eldanex.base.service;

import java.io.File;

/** Host platform facts the core engine needs. */
public interface IPlatformService {
	File getSystemDir();
}
