/*
 * Holds the plugin's shared in-memory queue state and wires up everything that works on it when
 * the proxy enables the plugin. onEnable builds the Config, schedules a QueueTask, registers the
 * QueueListener, loads and saves the config, then registers the five commands. Each command and
 * task gets this instance and reaches the same maps through the getters, which hand out the live
 * collections, so every change a command makes is seen by the others at once. The config is saved
 * again when the plugin is disabled.
 */
package aqueue.aqueue;

import aqueue.aqueue.commands.AddCommand;
import aqueue.aqueue.commands.PauseCommand;
import aqueue.aqueue.commands.PlayCommand;
import aqueue.aqueue.commands.RemoveCommand;
import aqueue.aqueue.commands.UnpauseCommand;
import aqueue.aqueue.config.Config;
import aqueue.aqueue.listeners.QueueListener;
import aqueue.aqueue.tasks.QueueTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class Queue extends Plugin {

    private Config                config;
    /**
     * Player name to target server; the LinkedHashMap keeps insertion order, which
     * PlayCommand.getPosition counts to give a queue place, and the name key allows one entry per
     * player across all servers.
     */
    private Map<String, ServerInfo> queuePlayers         = new LinkedHashMap<>();
    /**
     * Server name to paused flag, written by PauseCommand and UnpauseCommand; a server with no
     * entry has never been paused or unpaused by them.
     */
    private Map<String, Boolean>    pausedQueues         = new HashMap<>();
    private List<String>            authorizedQueuePlayers = new ArrayList<>();

    private ScheduledTask queueTask;

    @Override
    public void onEnable() {
        getProxy().getLogger().log(Level.INFO, "\n[aQueue] This is a test build there may be bugs\n");
        config = new Config(this);
        // The task first runs 5 seconds after scheduling and then every 5 seconds, so its first
        // run comes after onEnable has finished setup and command registration.
        this.queueTask = getProxy().getScheduler().schedule(this, new QueueTask(this), 5, 5, TimeUnit.SECONDS);

        getProxy().getPluginManager().registerListener(this, new QueueListener(this));
        setup();
        loadCommands();
    }

    private void setup() {
        config.setupConfig();
        config.saveConfig();
    }

    private void loadCommands() {
        getProxy().getPluginManager().registerCommand(this, new AddCommand("add", this));
        getProxy().getPluginManager().registerCommand(this, new PauseCommand("pause", this));
        // PlayCommand is registered under "player", the name its own usage message shows.
        getProxy().getPluginManager().registerCommand(this, new PlayCommand("player", this));
        getProxy().getPluginManager().registerCommand(this, new RemoveCommand("remove", this));
        getProxy().getPluginManager().registerCommand(this, new UnpauseCommand("unpause", this));

    }

    @Override
    public void onDisable() {
        config.saveConfig();
    }

    /**
     * Returns the live map rather than a copy, so commands add and remove queue entries in place.
     */
    public Map<String, ServerInfo> getQueuePlayers() {
        return queuePlayers;
    }

    public List<String> getAuthorizedQueuePlayers() {
        return authorizedQueuePlayers;
    }

    public Config getConfig() {
        return config;
    }

    public Map<String, Boolean> getPausedQueues() {
        return pausedQueues;
    }
}
