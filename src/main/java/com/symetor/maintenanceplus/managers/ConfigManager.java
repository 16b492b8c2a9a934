package com.symetor.maintenanceplus.managers;

import com.symetor.maintenanceplus.MaintenancePlus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ConfigManager {

    private final MaintenancePlus plugin;
    private Configuration config;

    public ConfigManager(MaintenancePlus plugin) {
        this.plugin = plugin;
    }

    /** Writes the default config.yml into the data folder when none exists, then (re)reads it. */
    public void load() {
        File file = new File(plugin.getDataFolder(), "config.yml");
        try {
            plugin.getDataFolder().mkdirs();
            if (!file.exists()) {
                try (InputStream in = plugin.getResourceAsStream("config.yml")) {
                    Files.copy(in, file.toPath());
                }
            }
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Configuration getConfig() { return config; }
}
