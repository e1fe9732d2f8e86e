/*
 * Sends chat messages that begin with the plugin prefix, either as given or as text looked up in
 * the plugin config by key with placeholders filled in. get() returns one shared instance, and
 * init must run before sendMessageByKey, because the config comes from the statically stored
 * plugin.
 */
package de.belremex.redeemer;

import java.util.Hashtable;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RedeemerMessageSender
{
	private static RedeemerMessageSender singleton=null;
	private static Redeemer redeemer;
	
	private RedeemerMessageSender()
	{}
	
	public static RedeemerMessageSender get()
	{
		if(singleton==null)
		{
			singleton=new RedeemerMessageSender();
		}
		return singleton;
	}
	
	public void init(Redeemer redeemer)
	{
		RedeemerMessageSender.redeemer=redeemer;
	}
	
	public void sendMessage(CommandSender sender,String message)
	{
		StringBuilder sb = new StringBuilder(Redeemer.prefix);
		sb.append(" ").append(message);
		sender.sendMessage(sb.toString());
		return;
	}
	
	public void sendMessageByKey(Player player, String messageKey, Hashtable<String,String> replacements)
	{
		String msg = redeemer.getConfig().getString(messageKey);		
		if(replacements==null)
		{
			replacements=new Hashtable<String,String>();
		}
		// This changes the caller's table. Each key is replaced everywhere in the text, so "Hi
		// <player>" becomes "Hi Steve" for player Steve.
		replacements.put("<player>", player.getName());
		if(replacements.get("<world>")==null)
		{	
			replacements.put("<world>", player.getWorld().getName());
		}
		msg=insertReplacements(msg,replacements);
		sendMessage(player,msg);
	}
	
	private String insertReplacements(String msg,Hashtable<String,String> replacements)
	{
		Set<String> keys = replacements.keySet();
		for(String s: keys)
		{
			msg=msg.replace(s, replacements.get(s));
		}
		return msg;
	}
	
}
