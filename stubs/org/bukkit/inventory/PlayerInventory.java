// Stand-in for the Bukkit API, not the real one: only the members that MyPlugin and the stand-in server call.
package org.bukkit.inventory;

/** An empty hand holds an AIR ItemStack, never null. */
public interface PlayerInventory
{
	ItemStack getItemInMainHand();

	ItemStack getItemInOffHand();
}
