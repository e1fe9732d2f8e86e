// Stands in for the Bukkit API: only the members that this plugin and the host example call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * A plugin's main class. The host calls init with the name and the commands of plugin.yml before
 * onEnable; the data folder is plugins/<name>/.
 */
public abstract class JavaPlugin
{
	private File dataFolder;
	private Map<String, PluginCommand> commands;
	private FileConfiguration config;

	public void init(String name, Map<String, PluginCommand> commands)
	{
		this.dataFolder = new File("plugins", name);
		this.commands = commands;
	}

	public void onEnable()
	{}

	public void onDisable()
	{}

	public PluginCommand getCommand(String name)
	{
		return commands.get(name);
	}

	/**
	 * Reads config.yml from the data folder, or the one packed with the plugin when there is none.
	 */
	public FileConfiguration getConfig()
	{
		if(config == null)
		{
			File file = new File(dataFolder, "config.yml");
			try(InputStream in = file.exists() ? Files.newInputStream(file.toPath()) : packedConfig())
			{
				config = new FileConfiguration(in);
			}
			catch (IOException ex)
			{
				throw new UncheckedIOException(ex);
			}
		}
		return config;
	}

	/**
	 * Writes the packed config.yml into the data folder when none is there.
	 */
	public void saveDefaultConfig()
	{
		File file = new File(dataFolder, "config.yml");
		if(file.exists())
		{
			return;
		}
		dataFolder.mkdirs();
		try(InputStream in = packedConfig())
		{
			Files.copy(in, file.toPath());
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
	}

	private InputStream packedConfig()
	{
		return getClass().getClassLoader().getResourceAsStream("config.yml");
	}
}
