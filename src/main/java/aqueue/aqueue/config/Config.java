/*
 * Loads config.yml from the plugin's data folder into a YAML Configuration, copying the bundled
 * default resource there first if the file is missing, and can write the loaded values back.
 * setupConfig must run before getConfig or saveConfig, since config stays null until a load
 * succeeds.
 */
package aqueue.aqueue.config;

import aqueue.aqueue.Queue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Config {

    private Queue queue;
    /**
     * Keeps its previous value when loading fails, because the IOException is only printed.
     */
    private Configuration config;

    public Config(Queue queue) {
        this.queue = queue;
    }

    @Deprecated
    public void setupConfig() {
        try {
            if (!queue.getDataFolder().exists()) queue.getDataFolder().mkdir();
            File file = new File(queue.getDataFolder(), "config.yml");
            // Copies only when absent, so edits to an existing file survive restarts.
            if (!file.exists()) try (InputStream resource = queue.getResourceAsStream("config.yml")) {Files.copy(resource, file.toPath());}
            loadConfig();
        } catch (IOException e) {e.printStackTrace();}
    }

    private void loadConfig() {
        try {config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(queue.getDataFolder(), "config.yml"));}
        catch (IOException e) {e.printStackTrace();}
    }

    //Writes the loaded configuration back to config.yml in the data folder.
    public void saveConfig() {
        try {ConfigurationProvider.getProvider(YamlConfiguration.class).save(getConfig(), new File(queue.getDataFolder(), "config.yml"));}
        catch (IOException e) {e.printStackTrace();}
    }


    //Getters
    public Configuration getConfig() {return this.config;}

}
