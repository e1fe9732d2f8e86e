// Stands in for the Minecraft server: it loads the plugin that plugin.yml names, registers its
// commands, and hands on the commands that one sender types, one a line, on standard input.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class HostServer implements Server
{
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private JavaPlugin plugin;
	private final ConsoleSender console = new ConsoleSender();
	/** Every dispatched command that no plugin registered, without its slash. */
	public final List<String> dispatched = new ArrayList<String>();

	/**
	 * Usage: HostServer <name> <world> <permission>... ('*' for all; the name CONSOLE for a sender
	 * that is not a player).
	 */
	public static void main(String[] args) throws Exception
	{
		Sender sender = sender(args[0], args[1], Arrays.copyOfRange(args, 2, args.length));
		HostServer server = new HostServer();
		server.enable();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line = in.readLine(); line != null; line = in.readLine())
		{
			if(line.isBlank())
			{
				continue;
			}
			try
			{
				server.dispatchCommand(sender, line);
			}
			catch (RuntimeException ex)
			{
				System.out.println("[server] An internal error occurred while attempting to perform this command: " + ex);
			}
		}
		server.disable();
	}

	/**
	 * Reads plugin.yml from the classpath, creates its main class, registers its commands and
	 * enables it.
	 */
	@SuppressWarnings("unchecked")
	public void enable() throws ReflectiveOperationException
	{
		Bukkit.setServer(this);
		Map<String, Object> description = new Yaml().load(HostServer.class.getClassLoader().getResourceAsStream("plugin.yml"));
		for(String name : ((Map<String, Object>) description.get("commands")).keySet())
		{
			commands.put(name, new PluginCommand(name));
		}
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init((String) description.get("name"), commands);
		plugin.onEnable();
	}

	public void disable()
	{
		plugin.onDisable();
	}

	/**
	 * Runs a registered command through its executor; any other command is recorded and printed
	 * when the sender has the permission minecraft.command.<name>, as a server asks for it.
	 */
	@Override
	public boolean dispatchCommand(CommandSender sender, String commandLine)
	{
		String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
		String[] words = line.trim().split(" +");
		PluginCommand command = commands.get(words[0].toLowerCase());
		if(command != null)
		{
			return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
		}
		if(!sender.hasPermission("minecraft.command." + words[0].toLowerCase()))
		{
			sender.sendMessage("[server] You have no permission for /" + words[0] + ".");
			return true;
		}
		dispatched.add(line);
		System.out.println("[server] " + ((Sender) sender).name + " dispatched: " + line);
		return true;
	}

	@Override
	public ConsoleCommandSender getConsoleSender()
	{
		return console;
	}

	public static Sender sender(String name, String world, String... permissions)
	{
		return name.equals("CONSOLE") ? new Sender(name, permissions) : new PlayerSender(name, world, permissions);
	}

	/**
	 * A sender that prints and keeps every message it gets.
	 */
	public static class Sender implements CommandSender
	{
		public final String name;
		private final List<String> permissions;
		public final List<String> messages = new ArrayList<String>();

		Sender(String name, String... permissions)
		{
			this.name = name;
			this.permissions = Arrays.asList(permissions);
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public boolean hasPermission(String permission)
		{
			return permissions.contains("*") || permissions.contains(permission);
		}

		@Override
		public void sendMessage(String message)
		{
			messages.add(message);
			System.out.println(message);
		}
	}

	static class ConsoleSender extends Sender implements ConsoleCommandSender
	{
		ConsoleSender()
		{
			super("CONSOLE", "*");
		}
	}

	public static class PlayerSender extends Sender implements Player
	{
		private final World world;

		PlayerSender(String name, String world, String... permissions)
		{
			super(name, permissions);
			this.world = () -> world;
		}

		@Override
		public World getWorld()
		{
			return world;
		}
	}
}
