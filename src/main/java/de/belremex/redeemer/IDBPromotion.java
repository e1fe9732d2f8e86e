/*
 * Declares the same promotion method signatures as IDBConnector, though neither interface extends
 * the other. The methods are grouped into base database calls (initialization and shutdown) and
 * promotion calls. The promotion calls cover create, delete, per-player eligibility, lookup by
 * code, listing names and commands, reading one promotion, recording a use, and editing the
 * promotion's date, world, active flag, code and commands.
 */
package de.belremex.redeemer;

import java.util.Hashtable;

import org.bukkit.entity.Player;

public interface IDBPromotion {
	//DB Base Methods:
	
	public boolean initDatabase();
	public void shutdown();
	
	// Promotion Methods
	
	public String createPromotion(String name);
	public void deletePromotion(String name);
	public int playerEligablePromotion(Player player,String promotion);
	public String fetchPromotionFromCode(String code);
	public String[] fetchPromotionCommands(String promo);
	public String[] fetchPromotions();
	public Hashtable<String, String> getPromotion(String promotion);
	public void setPromotionUsedBy(String promotion, String player);
	public boolean promotionExists(String name);
	public boolean promotionCodeExists(String code);
	public boolean setPromotionValidDate(String name, String validDate);
	public boolean setPromotionWorld(String name, String world);
	public boolean setPromotionActive(String name,boolean active);
	public boolean setPromotionCode(String name,String code);
	public boolean addPromotionCommand(String name, String cmd);
	public boolean removePromotionCommand(String name, String cmd);
}
