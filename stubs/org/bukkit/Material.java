// Stand-in for the Bukkit API, not the real one: only the members that MyPlugin and the stand-in server call.
package org.bukkit;

public enum Material
{
	AIR, FIRE, LAVA, WATER, STONE, OAK_PLANKS, DIRT, GRASS_BLOCK, GRAVEL, SAND, NETHERRACK, WARPED_NYLIUM, SOUL_SAND,
	CRIMSON_NYLIUM, BLACKSTONE, END_STONE, MELON, PUMPKIN, CAKE, TNT, DEBUG_STICK;

	public boolean hasGravity()
	{
		return this == SAND || this == GRAVEL;
	}

	/**
	 * Whether a player can eat it as an item. None of these is such an item: a cake, a melon or a
	 * pumpkin block is not eaten from the hand.
	 */
	public boolean isEdible()
	{
		return false;
	}
}
