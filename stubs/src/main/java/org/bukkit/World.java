// Stands in for the Bukkit API: only the members that this plugin and the host example call.
package org.bukkit;

public interface World
{
	public String getName();
}
