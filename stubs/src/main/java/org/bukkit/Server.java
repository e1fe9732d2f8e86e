// Stands in for the Bukkit API: only the members that this plugin and the host example call.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

public interface Server
{
	public boolean dispatchCommand(CommandSender sender, String commandLine);
	public ConsoleCommandSender getConsoleSender();
}
