// Stand-in for the Bukkit API, not the real one: only the members that MyPlugin and the stand-in server call.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** What plugin.yml says. */
public class PluginDescriptionFile
{
	private final Map<String, Object> yml;

	/**
	 * Unlike Bukkit's, accepts a plugin.yml lacking name, version or main.
	 */
	public PluginDescriptionFile(InputStream stream)
	{
		yml = new Yaml().load(stream);
	}

	public String getName()
	{
		return (String) yml.get("name");
	}

	public String getMain()
	{
		return (String) yml.get("main");
	}

	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getCommands()
	{
		return (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
	}
}
