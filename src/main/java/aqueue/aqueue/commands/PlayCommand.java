/*
 * Player-facing command that sends its sender toward a configured server, either directly or
 * through the shared queue. While fewer players are online than aQueue.players-needed, it connects
 * the player straight away and does not queue them. Otherwise, unless the player is already on
 * that server, it stores the player's target in the queue map. It then sends the configured
 * added-to-queue message with POSITION, SIZE and SERVER placeholders filled from that map.
 */
package aqueue.aqueue.commands;

import aqueue.aqueue.Queue;
import aqueue.aqueue.config.Config;
import aqueue.aqueue.string.Placeholders;

import java.util.HashMap;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class PlayCommand extends Command {

    private Queue queue;

    public PlayCommand(String name, Queue queue) {
        super(name);

        this.queue = queue;

    }


    @Override
    public void execute(CommandSender sender, String[] args) {

        // Console and other non-player senders are ignored silently.
        if (!(sender instanceof ProxiedPlayer)) return;

        ProxiedPlayer player = (ProxiedPlayer) sender;


        if (args.length == 0)
        {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&',
                    "&c/player <server> | Adds you the to servers queue")));
            return;
        }




        String serverTarget = args[0];
        if (!queue.getConfig().getConfig().getStringList("aQueue.servers").contains(serverTarget)){
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&',
                    "&cInvalid server name!")));
            return;
        }

        Config config = queue.getConfig();
        // Example: players-needed 10 with 7 online gives 10 > 7, so the player connects directly;
        // with 10 or more online the queue path is taken.
        if(config.getConfig().getInt("aQueue.players-needed") > queue.getProxy().getPlayers().size()){
            player.connect(ProxyServer.getInstance().getServerInfo(serverTarget));
            return;
        }

        // Compared without case against the name of the server the player is on now.
        if(serverTarget.equalsIgnoreCase(player.getServer().getInfo().getName())){
            player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&',
                    config.getConfig().getString("aQueue.messages.already-connected"))));
            return;
        }

        // For a new name this appends to the end; for a player already queued, LinkedHashMap keeps
        // the old position and only replaces the target server.
        queue.getQueuePlayers().put(player.getName(), ProxyServer.getInstance().getServerInfo(serverTarget));


        // Position is 1-based. For example, with two players queued ahead, the result is 3.
        int position = getPosition(player.getName());
        // Size counts every queued player for every server, not only those for serverTarget.
        int size     = queue.getQueuePlayers().size();

        Map<String, String> placeholders = new HashMap<>();
        String message                   = config.getConfig().getString("aQueue.messages.added-to-queue");

        placeholders.put("POSITION", "" + position);
        placeholders.put("SIZE", "" + size);
        placeholders.put("SERVER", queue.getQueuePlayers().get(player.getName()).getName());

        message = Placeholders.replaceStrPlaceholders(message, placeholders);

        player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', message)));

    }

    /**
     * Walks the keys in insertion order, counting from 1, and returns -1 if the name is absent.
     * This cannot happen for the caller above because the name was just put.
     */
    private int getPosition(String player){
        int pos = 1;
        for (String playerName : queue.getQueuePlayers().keySet()) {
            if(player.equals(playerName)) return pos;
            pos++;
        }
        return -1;
    }

}
