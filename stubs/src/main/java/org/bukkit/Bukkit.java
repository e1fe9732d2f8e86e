// Stands in for the Bukkit API: only the members that this plugin and the host example call.
package org.bukkit;

public final class Bukkit
{
	private static Server server;

	private Bukkit()
	{}

	public static Server getServer()
	{
		return server;
	}

	public static void setServer(Server server)
	{
		Bukkit.server = server;
	}
}
