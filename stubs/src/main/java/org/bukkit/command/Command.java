// Stands in for the Bukkit API: only the members that this plugin and the host example call.
package org.bukkit.command;

public class Command
{
	private final String name;

	protected Command(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
