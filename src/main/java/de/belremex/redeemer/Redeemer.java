package de.belremex.redeemer;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class: connects the promotion and voucher storage named in config.yml and routes the
 * redeemer, promotion and voucher commands to one RedeemerExecutor.
 */
public class Redeemer extends JavaPlugin
{
	public static final String prefix = "[Redeemer]";
	
	private MySQLDBManager dbManager;
	private MySQLPromotion promoDB;
	private MySQLVoucher voucherDB;
	
	@Override
	public void onEnable()
	{
		saveDefaultConfig();
		String url = getConfig().getString("mysql_url");
		String db = getConfig().getString("mysql_database");
		String user = getConfig().getString("mysql_user");
		String password = getConfig().getString("mysql_password");
		
		dbManager = new MySQLDBManager(url, db, user, password);
		dbManager.initDatabase();
		promoDB = new MySQLPromotion(url, db, user, password);
		voucherDB = new MySQLVoucher(url, db, user, password);
		// Without their tables the commands stay unrouted; the storage has logged why.
		if(!promoDB.initDatabase() || !voucherDB.initDatabase())
		{
			return;
		}
		
		RedeemerMessageSender.get().init(this);
		RedeemerExecutor executor = new RedeemerExecutor(this);
		getCommand("redeemer").setExecutor(executor);
		getCommand("promotion").setExecutor(executor);
		getCommand("voucher").setExecutor(executor);
	}
	
	@Override
	public void onDisable()
	{
		dbManager.shutdown();
		promoDB.shutdown();
		voucherDB.shutdown();
	}
	
	public IDBPromotion getPromoDB()
	{
		return promoDB;
	}
	
	public IDBVoucher getVoucherDB()
	{
		return voucherDB;
	}
}
