// Stands in for the Bukkit API: only the members that this plugin and the host example call.
package org.bukkit.command;

public interface CommandSender
{
	public String getName();
	public boolean hasPermission(String permission);
	public void sendMessage(String message);
}
