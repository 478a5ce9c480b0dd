// Stand-in for the Bukkit API, not the real one: only the members that MyPlugin and the stand-in server call.
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority
{
	/**
	 * Bukkit's also has LOWEST, HIGH, HIGHEST and MONITOR.
	 */
	LOW, NORMAL
}
