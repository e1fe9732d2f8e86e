// Stands in for the Bukkit API: only the members that this plugin and the host example call.
package org.bukkit.entity;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender
{
	public World getWorld();
}
