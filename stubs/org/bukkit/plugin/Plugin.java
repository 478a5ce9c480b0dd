// Stand-in for the Bukkit API, not the real one: only the members that MyPlugin and the stand-in server call.
package org.bukkit.plugin;

/** What registerEvents takes; JavaPlugin is one. */
public interface Plugin
{
}
