/* Stand-in for the Eldanex platform class com.eldanex.base.service.IDatabaseService, written from this project's calls. */
package com.eldanex.base.service;

/** Marker for a database provider handed to the SQL and protocol services. */
public interface IDatabaseService {
}
