/*
 * Handles the plugin's chat commands for promotions and vouchers: players redeem a code, and staff
 * create, list, show, remove and configure the records behind those codes. onCommand routes by
 * command name and first argument to onPromoCommand or onVoucherCommand, which check a permission
 * and an exact argument count before calling one handler per action. Each handler reads or writes
 * through the shared promotion and voucher stores and replies by message key, passing a table of
 * placeholder values such as <promotion> or <voucher>. Redeeming runs the stored commands from the
 * console with <player> filled in, then records the use.
 */
package de.belremex.redeemer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Bukkit command executor for the redeemer, promotion and voucher commands. Every path through
 * onCommand returns true, so Bukkit never falls back to printing the usage text from the plugin's
 * command definition.
 */
public class RedeemerExecutor implements CommandExecutor
{
	/**
	 * Plugin instance, used here only to read fallback words and texts from its configuration.
	 */
	private final Redeemer redeemer;
	/**
	 * Store for promotions and their codes, taken from the plugin once at construction.
	 */
	private IDBPromotion promoDB;
	/**
	 * Store for vouchers and their generated codes, also taken once at construction.
	 */
	private IDBVoucher voucherDB;
	
//	Constructor
	public RedeemerExecutor(final Redeemer redeemer)
	{
		this.redeemer = redeemer;
		// Both stores are fetched once here, so if the plugin later replaced its store objects
		// this executor would go on using the ones it received now.
		promoDB = redeemer.getPromoDB();
		voucherDB = redeemer.getVoucherDB();
	}
	
//	CommandExecutor interface
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
	{
		// Only players are served, because every reply below casts the sender to Player. Console
		// and command blocks get the configured only-player text instead.
		if (sender instanceof Player) 
        {
            // The redeemer command takes promo or voucher as its first word plus at least one
            // more; any other first word falls through the later name checks to the final return.
            if (cmd.getName().equalsIgnoreCase("redeemer"))
            {
            	// With no arguments the command only reports that the plugin is running.
            	if(args == null || args.length == 0)
            	{
            		RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_running", null);
            		return true;
            	}
            	
            	if(args[0].equalsIgnoreCase("promo"))
        		{
            		// args[1] must exist before onPromoCommand reads it, so a lone promo word is
            		// rejected here. The voucher branch below applies the same rule.
            		if(args.length >= 2)
            		{
            			return this.onPromoCommand(sender, args);
                    }
            		else
            		{
            			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
                    	return true;
                    }          		
        		}
            	else if(args[0].equalsIgnoreCase("voucher"))
        		{
            		if(args.length >= 2)
            		{
            			return this.onVoucherCommand(sender, args);
                    }
            		else
            		{
            			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
                    	return true;
                    }          		
        		}
            }
            
        //promo usage
            if (cmd.getName().equalsIgnoreCase("promotion"))
            {
            	// Redeeming needs the use permission and exactly one argument, the code, so
            	// /promotion followed by one code word gives args of length 1. Extra words are
            	// rejected rather than ignored.
            	if(sender.hasPermission("redeemer.promotion.use") )
            	{
            		if(args.length == 1)
            		{
            			onPromoUsageCommand(sender, args);
            		}
            		else
            		{
            			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
            		}
            	}
            	else
            	{
            		RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_permissions", null);
            	}
            	
            	return true;
            }
            
        //voucher usage
            if (cmd.getName().equalsIgnoreCase("voucher"))
            {
            	// Same gate as the promotion command, with the voucher use permission and one code
            	// word.
            	if(sender.hasPermission("redeemer.voucher.use") )
            	{
            		if(args.length == 1)
            		{
            			onVoucherUsageCommand(sender, args);
            		}
            		else
            		{
            			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
            		}
            	}
            	else
            	{
            		RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_permissions", null);
            	}
            	
            	return true;
            }
        } 
        else
        {
        	// The text is read straight from the config under redeemer_only_player and sent with
        	// plain sendMessage, since sendMessageByKey is handed a Player and this sender is not
        	// one.
        	RedeemerMessageSender.get().sendMessage(sender, redeemer.getConfig().getString("redeemer_only_player"));
        	return true;
        }			
		
		// Reached when the command name matched none of the three checks, or when a redeemer
		// command had a first word other than promo or voucher; nothing is sent.
		return true;
	}
	
	
//	Promotion Usage Command
	private void onPromoUsageCommand(CommandSender sender, final String[] args)
	{
		// The typed code is looked up first. The promotion name it maps to is what eligibility,
		// commands and usage tracking are keyed on.
		if(promoDB.promotionCodeExists(args[0]))
		{
			String promotion = promoDB.fetchPromotionFromCode(args[0]);			
			String playerName = sender.getName();
			Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
			
		//check if player is eligble
			ht_replacements.put("<promotion>", promotion);
			// The store answers with a status number: 0 allows the redemption, and 1 to 5 select
			// the error keys in the switch below, with any other value treated like 4.
			int isEligable = promoDB.playerEligablePromotion((Player) sender, promotion);
			if(isEligable == 0)
			{
			//put and execute commands
				String[] cmds = promoDB.fetchPromotionCommands(promotion);
				// If the store returns no command array, nothing is dispatched, no message is sent
				// and the use is not recorded.
				if(cmds != null)
				{
					for(int i = 0; i < cmds.length; i++)
					{
						String cmd = cmds[i];						
						// replaceAll takes <player> as a regular expression, which matches
						// literally because it has no special characters. Every occurrence is
						// replaced, so give <player> diamond 1 redeemed by PlayerOne runs as give
						// PlayerOne diamond 1.
						cmd = cmd.replaceAll("<player>", playerName);
						
						// Dispatched by the console rather than the player, so each command runs
						// whatever the redeeming player's own permissions. The boolean result of
						// each dispatch is ignored.
						Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), cmd);
					}		
					// The use is recorded only after all commands were dispatched, and against the
					// promotion name rather than the code. No success message is sent here.
					promoDB.setPromotionUsedBy(promotion, playerName);
					return;
				}			
			}
			else
			{
				switch(isEligable)
				{
					case 1:
						RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_inactive", ht_replacements);
						break;
				
					case 2:
						RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_wrong_world", ht_replacements);
						break;
					
					case 3:
						RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_outdated", ht_replacements);
						break;
					
					case 4:
						RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_redeeming_not_working", ht_replacements);
						break;
					
					case 5:
						RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_already_used", ht_replacements);
						break;
					
					default:
						RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_redeeming_not_working", ht_replacements);
						break;
				}
			}
			
		}
		else
		{
			// Unknown codes get the not-exist key with no placeholders, since no promotion name is
			// known.
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_not_exist", null);
		}
	}
	
	
//	Voucher Base Command
	private boolean onVoucherCommand(CommandSender sender, String[] args)
	{
	//voucher create 		
		if(args[1].equalsIgnoreCase("create"))
		{
			// Handles /redeemer voucher. The reserved words create, show, list and remove are
			// tried first, in that order, and only then is args[1] taken as a voucher name. Each
			// branch tests the permission before the argument count, so a caller without
			// permission gets the permission message whatever the count.
			if(sender.hasPermission("redeemer.voucher.create")) 
        	{
				// create needs exactly three words: voucher, create and the new name.
				if(args.length != 3)
				{
					RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
				}
				else
				{
					onVoucherCreateCommand(sender, args);
				}
			 }
        	 else
        	 {
        		 RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_permissions", null);
        	 }
			 
			 return true;		
		}
		
	//voucher show 		
		if(args[1].equalsIgnoreCase("show"))
		{
			if(sender.hasPermission("redeemer.voucher.show")) 
        	{
				if(args.length != 3)
				{
					RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
				}
				else
				{
					onVoucherShowCommand(sender, args);
				}
			 }
        	 else
        	 {
        		 RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_permissions", null);
        	 }
			 
			 return true;		
		}
		
	//voucher list 		
		if(args[1].equalsIgnoreCase("list"))
		{
			if(sender.hasPermission("redeemer.voucher.list")) 
        	{
				// list takes no name, so exactly two words.
				if(args.length != 2)
				{
					RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
				}
				else
				{
					onVoucherListCommand(sender, args);
				}
			 }
        	 else
        	 {
        		 RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_permissions", null);
        	 }
			 
			 return true;		
		}
		
	//voucher remove 		
		if(args[1].equalsIgnoreCase("remove"))
		{
			if(sender.hasPermission("redeemer.voucher.remove")) 
        	{
				if(args.length != 3)
				{
					RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
				}
				else
				{
					onVoucherRemoveCommand(sender, args);
				}
			 }
        	 else
        	 {
        		 RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_permissions", null);
        	 }
			 
			 return true;		
		}
		
	//check if voucher name
		if(voucherDB.voucherExists(args[1]))
		{
			// Any other second word that names an existing voucher is a config request. It needs
			// the config permission and at least a third word naming the setting, whose own count
			// onVoucherConfigCommand checks.
			if(sender.hasPermission("redeemer.voucher.config") )
			{
				if(args.length < 3)
            	{
            		RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
            	}
            	else
            	{
            		onVoucherConfigCommand(sender, args);
            	}
			}
			else
        	{
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_permissions", null);
        	}
			
			return true;
		}
		
		// A second word that is neither a reserved word nor an existing voucher ends here with no
		// message, unlike the promotion branch, which reports the name as unknown.
		return true;
	}
	
	
//	Voucher "create" Command
	private void onVoucherCreateCommand(CommandSender sender, final String[] args)
	{
		// The name goes into the placeholders up front so both the created and the already-exists
		// messages can show it.
		Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
		ht_replacements.put("<voucher>", args[2]); 
		
	//check if already exists
		if(!voucherDB.voucherExists(args[2]))
		{	
		//check for invalid names
			if(args[2].equalsIgnoreCase("create") || args[2].equalsIgnoreCase("list") || args[2].equalsIgnoreCase("show") || args[2].equalsIgnoreCase("remove"))
			{
				// The names create, list, show and remove are refused because onVoucherCommand
				// matches args[1] against those words before looking for a voucher name, so a
				// voucher with such a name could never reach the config sub-commands.
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_voucher_invalid_name", null);
				return;
			}
			
			voucherDB.createVoucher(args[2]);
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_voucher_created", ht_replacements);
		}
		else
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_voucher_already_exists", ht_replacements);
		}
	}

	
//	Voucher "list" Command
	private void onVoucherListCommand(CommandSender sender, final String[] args)
	{
		//case: too many arguments
		if(args.length != 2)
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
		}
		else
		{
			String[] vouchers = voucherDB.fetchVouchers();
			Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
			
		//put and show the list of vouchers
			if(vouchers.length != 0 && vouchers != null)
			{
				// Names are joined with a comma and a space, so an array of gold and silver
				// becomes gold, silver. A single name is shown alone, with no separator.
				StringBuilder sb = new StringBuilder(vouchers[0]);
				
				for(int i = 1; i < vouchers.length; i++)
				{
					sb.append(", ").append(vouchers[i]);
				}
				
				ht_replacements.put("<vouchers>", sb.toString());
			}
			else
			{
				// The fallback word comes from the plugin config and fills the same <vouchers>
				// placeholder.
				ht_replacements.put("<vouchers>", redeemer.getConfig().getString("redeemer_word_no_voucher"));
			}
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_voucher_list", ht_replacements);
			
		}
	}
	

//	Voucher "show" Command
	private void onVoucherShowCommand(CommandSender sender, final String[] args)
	{
		if(voucherDB.voucherExists(args[2]))
		{
			// getVoucher supplies the placeholder table itself, and it must contain <active> and
			// <world>, which are read and compared directly. <active> holds the text true when
			// enabled, and <world> holds the literal <null> when the voucher is not tied to a
			// world.
			Hashtable<String, String> ht_replacements = voucherDB.getVoucher(args[2]);
			
			if(ht_replacements.get("<active>").equals("true"))
			{
				ht_replacements.put("<active>", redeemer.getConfig().getString("redeemer_voucher_word_enable"));
			}
			else
			{
				ht_replacements.put("<active>", redeemer.getConfig().getString("redeemer_voucher_word_disable"));
			}
			
			if(ht_replacements.get("<world>").equals("<null>"))
			{				
				ht_replacements.put("<world>", redeemer.getConfig().getString("redeemer_word_all_worlds"));
			}
			
			// Commands are joined like the list output, so two commands become first, second. When
			// there are none, <commands> gets the configured no-command word.
			String[] commands = voucherDB.fetchVoucherCommands(args[2]);
			if(commands.length != 0 && commands != null)
			{
				StringBuilder sb = new StringBuilder(commands[0]);				
			
			//add all commands to one string
				for(int i = 1; i < commands.length; i++)
				{
					sb.append(", ").append(commands[i]);
				}				
				ht_replacements.put("<commands>", sb.toString());
			}
			else
			{
				ht_replacements.put("<commands>", redeemer.getConfig().getString("redeemer_word_no_command"));
			}		
			
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_voucher_show", ht_replacements);
		}
		else
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_voucher_not_exist", null);
		}
	}
	

//	Voucher "remove" Command
	private void onVoucherRemoveCommand(CommandSender sender, final String[] args)
	{
		// Existence is checked first so a missing name gets the not-exist message instead of a
		// delete call.
		if(voucherDB.voucherExists(args[2]))
		{
			voucherDB.deleteVoucher(args[2]);
			Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
			ht_replacements.put("<voucher>", args[2]); 
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_voucher_removed", ht_replacements);
		}
		else
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_voucher_not_exist", null);
		}
	}
	

//	Voucher Usage Command
	private void onVoucherUsageCommand(CommandSender sender, final String[] args)
	{
		// Unlike promotions, voucher eligibility and usage are keyed on the typed code itself,
		// since generate can create several codes for one voucher; the voucher name is used only
		// for messages and for the command list.
		if(voucherDB.voucherCodeExists(args[0]))
		{
			String voucher = voucherDB.fetchVoucherFromCode(args[0]);			
			String playerName = sender.getName();
			Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
			
		//check if player is eligble
			ht_replacements.put("<voucher>", voucher);
			// Statuses 1, 2 and 5 have their own keys here. Statuses 3, 4 and any other nonzero
			// value share the not-working message.
			int isEligable = voucherDB.playerEligableVoucher((Player) sender, args[0]);
			if(isEligable == 0)
			{
			//put and execute commands
				String[] cmds = voucherDB.fetchVoucherCommands(voucher);
				// A null command array leaves the code unused and sends nothing.
				if(cmds != null)
				{
					for(int i = 0; i < cmds.length; i++)
					{
						String cmd = cmds[i];						
						// <player> is filled in the same way as for promotions.
						cmd = cmd.replaceAll("<player>", playerName);
						
						Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), cmd);
					}		
					// Only the typed code is marked as used, after every command was dispatched.
					voucherDB.setVoucherCodeUsedBy(args[0], playerName);
					return;
				}			
			}
			else
			{
				switch(isEligable)
				{
					case 1:
						RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_voucher_inactive", ht_replacements);
						break;
				
					case 2:
						RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_voucher_wrong_world", ht_replacements);
						break;
					
					case 5:
						RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_voucher_already_used", ht_replacements);
						break;
					
					default:
						RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_voucher_redeeming_not_working", ht_replacements);
						break;
				}
			}
			
		}
		else
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_voucher_not_exist", null);
		}
	}
	
	
//	Voucher Config Command
	private void onVoucherConfigCommand(CommandSender sender, final String[] args)
	{
		
		
	//check if commands are okay
		if(voucherDB.voucherExists(args[1]))
        {
			// The caller guarantees an existing voucher named args[1] and at least three words,
			// with args[2] picking the setting. The checks are separate ifs, but one word can
			// match only one of them, so at most one handler runs and an unknown word sends
			// nothing.
			if(args[2].equalsIgnoreCase("enable"))
			{
				if(args.length != 3)
				{
					RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
				}
				else
				{
					onVoucherEnableCommand(sender, args);
				}
			}
				
			if(args[2].equalsIgnoreCase("disable"))
			{
				if(args.length != 3)
				{
					RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
				}
				else
				{
					onVoucherDisableCommand(sender, args);
				}
			}
				
				
			if(args[2].equalsIgnoreCase("generate"))
			{
				if(args.length != 3)
				{
					RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
				}
				else
				{
					onVoucherGenerateCommand(sender, args);
				}
			}
				
			if(args[2].equalsIgnoreCase("world"))
			{
				// world takes exactly one world name as args[3].
				if(args.length != 4)
				{
					RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
				}
				else
				{
					onVoucherWorldCommand(sender, args);
				}
			}
				
			if(args[2].equalsIgnoreCase("command"))
			{
				// command needs an action in args[3] and at least one word of command text from
				// args[4] on.
				if(args.length < 5)
				{
					RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
				}
				else
				{
					onVoucherConfigCommandsCommand(sender, args);  
				}
			}
				
        }
        else
        {
           RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_permissions", null);
        }	
	}	
	
//	Voucher "enable" SubCommand
	private void onVoucherEnableCommand(CommandSender sender, final String[] args)
	{
		Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
		ht_replacements.put("<voucher>", args[1]);
		
		// setVoucherActive reports success as a boolean, which picks between the enabled key and
		// the update-error key.
		if(voucherDB.setVoucherActive(args[1], true))
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_voucher_enabled", ht_replacements);
		}
		else
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_voucher_update", ht_replacements);
		}
	}
	
//	Voucher "disable" SubCommand
	private void onVoucherDisableCommand(CommandSender sender, final String[] args)
	{
		Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
		ht_replacements.put("<voucher>", args[1]);
		
		// Mirrors enable, passing false and using the disabled key on success.
		if(voucherDB.setVoucherActive(args[1], false))
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_voucher_disabled", ht_replacements);
		}
		else
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_voucher_update", ht_replacements);
		}
	}

//	Voucher "world" SubCommand
	private void onVoucherWorldCommand(CommandSender sender, final String[] args)
	{
		Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
		ht_replacements.put("<world>", args[3]);
		ht_replacements.put("<voucher>", args[1]);
		
		// The world name is passed on as typed; nothing here checks it against loaded worlds.
		if(voucherDB.setVoucherWorld(args[1], args[3]))
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_voucher_world_set", ht_replacements);
		}
		else
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_voucher_update", ht_replacements);
		}
	}	
	
//	Voucher "generate" SubCommand
	private void onVoucherGenerateCommand(CommandSender sender, final String[] args)
	{
		// generateVoucher receives the sender's name along with the voucher name and returns the
		// new code, or null, which selects the error key.
		String code = voucherDB.generateVoucher(args[1], sender.getName());
		Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
		ht_replacements.put("<voucher>", args[1]);
		
		if(code != null)
		{
			ht_replacements.put("<code>", code);
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_voucher_generated", ht_replacements);
		}
		else
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_voucher_generated", ht_replacements);
		}
	}
	

//	Voucher "command" SubCommand
	private void onVoucherConfigCommandsCommand(CommandSender sender, final String[] args)
	{
	//sums all arguments to one sentence
		StringBuilder sb = new StringBuilder("");
		
		// Words from index 4 on are joined with a space after each, so give <player> diamond 1
		// becomes that text followed by one trailing space. add and remove build the text the same
		// way, so the same words yield the same string.
		for(int i = 4; i < args.length; i++)
		{
			sb.append(args[i]).append(" ");
		}
		
		String command = sb.toString();
		
	//replacemnt
		Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
		ht_replacements.put("<command>", command); 
		ht_replacements.put("<voucher>", args[1]); 
		
	//"add" or "remove" case
		if(args[3].equals("add"))
		{
			// The action word is compared case-sensitively, unlike the other sub-command words,
			// which use equalsIgnoreCase.
			if(voucherDB.addVoucherCommand(args[1], command))
			{
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_voucher_command_added", ht_replacements);
			}
			else
			{
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_voucher_command_added", ht_replacements);
			}
		}
		else if(args[3].equals("remove"))
		{
			if(voucherDB.removeVoucherCommand(args[1], command))
			{
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_voucher_command_removed", ht_replacements);
			}
			else
			{
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_voucher_command_removed", ht_replacements);
			}
		}
		else
		{
			// Any action other than add or remove gets the command-wrong key, which this voucher
			// handler shares with the promotion one.
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_command_wrong", null);
		}
	}
	
//	Promotion Main Command
	private boolean onPromoCommand(CommandSender sender, final String[] args)
	{
	//promo create 		
		if(args[1].equalsIgnoreCase("create"))      
		{
			// Same layout as onVoucherCommand: the reserved words create, show, list and remove
			// come first, then args[1] as an existing promotion name. Each branch tests the
			// permission before the argument count and returns true.
			if(sender.hasPermission("redeemer.promotion.create")) 
        	{
				if(args.length != 3)
				{
					RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
				}
				else
				{
					onPromoCreateCommand(sender, args);
				}
			 }
        	 else
        	 {
        		 RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_permissions", null);
        	 }
			 
			 return true;		
		}
		
	//promo show 		
		if(args[1].equalsIgnoreCase("show"))     
		{
			if(sender.hasPermission("redeemer.promotion.show")) 
        	{
				if(args.length != 3)
				{
					RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
				}
				else
				{
					onPromoShowCommand(sender, args);
				}
			 }
        	 else
        	 {
        		 RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_permissions", null);
        	 }
			 
			 return true;		
		}
		
	//promo list 		
		if(args[1].equalsIgnoreCase("list"))
		{
			if(sender.hasPermission("redeemer.promotion.list")) 
        	{
				// list needs exactly two words.
				if(args.length != 2)
				{
					RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
				}
				else
				{
					onPromoListCommand(sender);
				}
			 }
        	 else
        	 {
        		 RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_permissions", null);
        	 }
			 
			 return true;		
		}
		
	//promo remove 		
		if(args[1].equalsIgnoreCase("remove"))    
		{
			if(sender.hasPermission("redeemer.promotion.remove")) 
        	{
				if(args.length != 3)
				{
					RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
				}
				else
				{
					onPromoRemoveCommand(sender, args);
				}
			 }
        	 else
        	 {
        		 RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_permissions", null);
        	 }
			 
			 return true;		
		}
		
	//check if promotion name
		if(promoDB.promotionExists(args[1]))
		{
			// Config needs at least three words. Each setting then checks its own exact count and
			// returns at once, so only one handler runs.
			if(sender.hasPermission("redeemer.promotion.config") )
			{
				if(args.length < 3)
				{
					RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
					return true;
				}
				
				// valid takes a date as args[3]. code and world also take one value, enable and
				// disable take none, and command takes an action and at least one word.
				if(args[2].equalsIgnoreCase("valid"))
				{
					if(args.length != 4)
					{
						RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
					}
					else
					{
						onPromoDateCommand(sender, args);
					}
				
					return true;
				}
				
				if(args[2].equalsIgnoreCase("enable"))
				{
					if(args.length != 3)
					{
						RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
					}
					else
					{
						onPromoEnableCommand(sender, args);
					}
					
					return true;	
				}
				
				if(args[2].equalsIgnoreCase("disable"))
				{
					if(args.length != 3)
					{
						RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
					}
					else
					{
						onPromoDisableCommand(sender, args);
					}
					
					return true;	
				}
				
				if(args[2].equalsIgnoreCase("code"))
				{
					if(args.length != 4)
					{
						RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
					}
					else
					{
						onPromoCodeCommand(sender, args);
					}
					
					return true;	
				}
				
				if(args[2].equalsIgnoreCase("world"))
				{
					if(args.length != 4)
					{
						RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
					}
					else
					{
						onPromoWorldCommand(sender, args);
					}	
					
					return true;	
				}
				
				if(args[2].equalsIgnoreCase("command"))
				{
					if(args.length < 5)
					{
						RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_arguments", null);
					}
					else
					{
						onPromoConfigCommandsCommand(sender, args);  
					}
							
					return true;	
				}
			}
			else
			{
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_wrong_permissions", null);
			}	
			
			// A third word matching no setting, or a missing permission, ends here after at most
			// the permission message.
			return true;
		}
		
		// Unlike the voucher branch, an unknown second word is reported as a missing promotion.
		RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_not_exist", null);
		return true;
		
	}

//	Promotion "show" Command
	private void onPromoShowCommand(CommandSender sender, final String[] args)
	{
		if(promoDB.promotionExists(args[2]))
		{
			// getPromotion supplies the placeholder table and must include <active>, which is
			// compared with the text true. Only that value is translated to the configured enable
			// or disable word before the same show message is sent.
			Hashtable<String, String> ht_replacements = promoDB.getPromotion(args[2]);
			
			if(ht_replacements.get("<active>").equals("true"))
			{
				ht_replacements.put("<active>", redeemer.getConfig().getString("redeemer_promo_word_enable"));
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_promo_show", ht_replacements);
			}
			else
			{
				ht_replacements.put("<active>", redeemer.getConfig().getString("redeemer_promo_word_disable"));
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_promo_show", ht_replacements);
			}			
		}
		else
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_not_exist", null);
		}
	}
	
//	Promotion "remove" Command
	private void onPromoRemoveCommand(CommandSender sender, final String[] args)
	{
		// Existence is checked first so an unknown name gets the not-exist message instead of a
		// delete call.
		if(promoDB.promotionExists(args[2]))
		{
			promoDB.deletePromotion(args[2]);
			Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
			ht_replacements.put("<promotion>", args[2]); 
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_promo_removed", ht_replacements);   //message
		}
		else
		{
        	RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_not_exist", null);   //message
		}
	}	

//	Promotion "list" Command
	private void onPromoListCommand(CommandSender sender)
	{
		Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
		// Names are joined with a comma and a space, as in the voucher list, and an empty array
		// shows the configured no-promotion word.
		String[] promos = promoDB.fetchPromotions();
		
	//show the list of promotions
		if(promos.length != 0 && promos != null)
		{
			StringBuilder sb = new StringBuilder(promos[0]);
			
			for(int i = 1; i < promos.length; i++)
			{
				sb.append(", ").append(promos[i]);
			}
			
			ht_replacements.put("<promotions>", sb.toString());
		}
		else
		{
			ht_replacements.put("<promotions>", redeemer.getConfig().getString("redeemer_word_no_promotion"));
		}		
		RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_promo_list", ht_replacements);  //message
	}
	
//	Promotion "command" SubCommand
	private void onPromoConfigCommandsCommand(CommandSender sender, final String[] args)
	{
	//sums all arguments to one sentence
		StringBuilder sb = new StringBuilder("");
		
		// Command text is assembled from args[4] on with a trailing space, exactly as for
		// vouchers.
		for(int i = 4; i < args.length; i++)
		{
			sb.append(args[i]).append(" ");
		}
		
		String command = sb.toString();
		
	//replacemnt
		Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
		ht_replacements.put("<command>", command); 
		ht_replacements.put("<promotion>", args[1]); 
		
	//"add" or "remove" case
		if(args[3].equals("add"))
		{
			// add and remove are matched case-sensitively here as well. The result of each store
			// call selects the success or the error key.
			if(promoDB.addPromotionCommand(args[1], command))
			{
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_promo_command_added", ht_replacements);  //message
			}
			else
			{
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_command_added", ht_replacements);
			}
		}
		else if(args[3].equals("remove"))
		{
			if(promoDB.removePromotionCommand(args[1], command))
			{
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_promo_command_removed", ht_replacements);  //message
			}
			else
			{
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_command_removed", ht_replacements);
			}
		}
		else
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_command_wrong", null);
		}
	}

	
//	Promotion "world" SubCommand
	private void onPromoWorldCommand(CommandSender sender, final String[] args)
	{
		Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
		ht_replacements.put("<world>", args[3]);
		ht_replacements.put("<promotion>", args[1]);
		
		// Passed on as typed, with args[1] as the promotion and args[3] as the world.
		if(promoDB.setPromotionWorld(args[1], args[3]))
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_promo_world_set", ht_replacements);
		}
		else
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_update", ht_replacements);
		}
	}
	
//	Promotion "code" SubCommand
	private void onPromoCodeCommand(CommandSender sender, final String[] args)
	{
		Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
		ht_replacements.put("<code>", args[3]);
		ht_replacements.put("<promotion>", args[1]);
		
		// Sets the redeem code typed in args[3] for promotion args[1]; the boolean result chooses
		// between the two message keys.
		if(promoDB.setPromotionCode(args[1], args[3]))
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_code_set", ht_replacements);
		}
		else
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_update", ht_replacements);
		}
	}
	
//	Promotion "enable" SubCommand
	private void onPromoEnableCommand(CommandSender sender, final String[] args)
	{
		Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
		ht_replacements.put("<promotion>", args[1]);
		
		// Enable and disable differ only in the flag passed and the success key.
		if(promoDB.setPromotionActive(args[1], true))
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_promo_enabled", ht_replacements);  //message
		}
		else
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_update", ht_replacements);
		}
	}
	
//	Promotion "disable" SubCommand
	private void onPromoDisableCommand(CommandSender sender, final String[] args)
	{
		Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
		ht_replacements.put("<promotion>", args[1]);
		
		if(promoDB.setPromotionActive(args[1], false))
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_promo_disabled", ht_replacements);  //message
		}
		else
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_update", ht_replacements);
		}
	}
	
//	Promotion "create" SubCommand
	private void onPromoCreateCommand(CommandSender sender, final String[] args)
	{
		Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
		ht_replacements.put("<promotion>", args[2]); 
		
	//check if already exists
		if(!promoDB.promotionExists(args[2]))
		{
		//check for invalid names
			if(args[2].equalsIgnoreCase("create") || args[2].equalsIgnoreCase("list") || args[2].equalsIgnoreCase("show") || args[2].equalsIgnoreCase("remove"))
			{
				// Reserved words are refused for the same reason as voucher names: onPromoCommand
				// matches them before treating args[1] as a promotion name.
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_invalid_name", null);
				return;
			}
			
			// createPromotion returns the promotion's initial code, shown to the creator through
			// <code>, or null when creation failed.
			String code = promoDB.createPromotion(args[2]);
			
			if(code != null)
			{
				ht_replacements.put("<code>", code);
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_promo_created", ht_replacements);
			}
			else
			{
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_creation", ht_replacements);
			}
		}
		else
		{
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_already_exists", ht_replacements);
		}
	}
	
//	Promotion "date" SubCommand
	private void onPromoDateCommand(CommandSender sender, final String[] args)
	{
		Hashtable<String, String> ht_replacements = new Hashtable<String, String>();
		ht_replacements.put("<promotion>", args[1]); 
				
		try                                                                                                          
		{
		    // A new formatter per call, because SimpleDateFormat keeps mutable state and is not
		    // thread-safe. It is not lenient, so out-of-range fields (a month of 13) throw instead
		    // of rolling over. Parse also ignores any text after a valid date.
		    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		    formatter.setLenient(false);
		    Date date = formatter.parse(args[3]);
		    // Formatting the parsed date back gives the stored value a fixed form, so a month or
		    // day typed as a single digit is stored zero-padded; month 3 becomes 03.
		    String valid = formatter.format(date);
		    ht_replacements.put("<date>", valid); 
		    
		    // The normalized string, not the raw argument, is both stored and shown in <date>.
		    if(promoDB.setPromotionValidDate(args[1], valid))
			{
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "redeemer_promo_date_set", ht_replacements);  //message
			}
			else
			{
				RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_update", ht_replacements);
			}
			
		}
		catch (ParseException e)
		{
			// On a parse error the raw argument is echoed, since there is no normalized value to
			// show.
			ht_replacements.put("<date>", args[3]); 
			RedeemerMessageSender.get().sendMessageByKey((Player) sender, "error_promo_wrong_date", ht_replacements);
		}
	}
}
