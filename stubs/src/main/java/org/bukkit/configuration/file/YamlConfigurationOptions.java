// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;

public class YamlConfigurationOptions extends ConfigurationOptions {
    private String header;

    protected YamlConfigurationOptions(YamlConfiguration configuration) {
        super(configuration);
    }

    public String header() { return header; }
    public YamlConfigurationOptions header(String value) { header = value; return this; }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }
}
