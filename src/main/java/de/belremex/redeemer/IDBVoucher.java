/*
 * Declares voucher storage: base init and shutdown, then creating, deleting and listing vouchers,
 * resolving a code to its voucher and checking that a voucher or code exists. It also covers
 * editing world, active flag and commands, generating a code for a voucher and user, recording
 * which user used a code, and an int-coded per-player eligibility check.
 */
package de.belremex.redeemer;

import java.util.Hashtable;

import org.bukkit.entity.Player;

public interface IDBVoucher {
	//DB Base Methods:
	public boolean initDatabase();
	public void shutdown();
	
	// Voucher Methods
	
	public void createVoucher(String name);
	public void deleteVoucher(String name);
	public int playerEligableVoucher(Player player,String voucherID);
	public String fetchVoucherFromCode(String code);
	public String[] fetchVoucherCommands(String voucher);
	public String[] fetchVouchers();
	public Hashtable<String, String> getVoucher(String voucher);
	public void setVoucherCodeUsedBy(String code, String user);
	public String generateVoucher(String voucher, String user);
	public boolean voucherExists(String voucher);
	public boolean voucherCodeExists(String code);
	public boolean setVoucherWorld(String name, String world);
	public boolean setVoucherActive(String name,boolean active);
	public boolean addVoucherCommand(String name, String cmd);
	public boolean removeVoucherCommand(String name, String cmd);
}
