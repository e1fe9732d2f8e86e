/*
 * Declares three no-argument database lifecycle calls: initialize, align version, shut down.
 */
package de.belremex.redeemer;

public interface IDBManager {
	public void initDatabase();
	public void alignVersion();
	public void shutdown();
}
