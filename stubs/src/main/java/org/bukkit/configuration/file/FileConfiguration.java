// Stands in for the Bukkit API: only the members that this plugin and the host example call.
package org.bukkit.configuration.file;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Top-level keys of one YAML document.
 */
public class FileConfiguration
{
	private final Map<String, Object> values;

	public FileConfiguration(InputStream in)
	{
		Map<String, Object> loaded = new Yaml().load(in);
		values = loaded == null ? new HashMap<String, Object>() : loaded;
	}

	public String getString(String path)
	{
		Object value = values.get(path);
		return value == null ? null : String.valueOf(value);
	}
}
