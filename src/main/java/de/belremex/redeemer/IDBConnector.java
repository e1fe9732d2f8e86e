/*
 * Declares the promotion storage operations that MySQLConnector implements: opening and closing
 * the store, creating and deleting promotions, looking them up by name or code, listing them,
 * editing their valid date, world, active flag, code and command list, recording a redemption and
 * checking whether a player may redeem one.
 */
package de.belremex.redeemer;

import java.util.Hashtable;

import org.bukkit.entity.Player;

public interface IDBConnector {
	public boolean initDatabase();
	public String createPromotion(String name);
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
	public void deletePromotion(String name);
	public int playerEligablePromotion(Player player,String promotion);
	public void shutdown();
}
