/*
 * Admin command that puts a named online player into the queue for a server listed under
 * aQueue.servers. It checks permission, argument count, the player lookup, the configured server
 * list and any existing queue entry in that order, stopping with a message at the first failure,
 * and only then appends the player to the shared queue map.
 */
package aqueue.aqueue.commands;

import aqueue.aqueue.Queue;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class AddCommand extends Command {

    private Queue queue;

    public AddCommand(String name, Queue queue) {
        super(name);
        this.queue = queue;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Senders without queue.admin are ignored with no reply.
        if (!sender.hasPermission("queue.admin")) return;

        if (args.length == 0) {
            sender.sendMessage(new TextComponent(ChatColor.RED + "/add <player> <serverName>"));
            return;

        }
        // Only exactly two arguments act; one argument, or three or more, falls through with no
        // message.
        if (args.length == 2) {
            ProxiedPlayer targetPlayer = ProxyServer.getInstance().getPlayer(args[0]);
            String serverTarget = args[1];
            if (targetPlayer == null)
            {
                sender.sendMessage(new TextComponent(ChatColor.RED + "Invalid player "));
                return;
            }
            if (!queue.getConfig().getConfig().getStringList("aQueue.servers").contains(serverTarget)){
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&',
                        "&cInvalid server name!")));
                return;
            }
            // The map is keyed by name only, so a player already queued for any server is refused,
            // even for the same server.
            if(queue.getQueuePlayers().containsKey(targetPlayer.getName()))
            {
                sender.sendMessage(new TextComponent(ChatColor.RED + "Player is already in a queue!"));
                return;
            }
            // A new key goes to the end of the LinkedHashMap, so the player takes the last queue
            // position.
            queue.getQueuePlayers().put(targetPlayer.getName(), ProxyServer.getInstance().getServerInfo(serverTarget));
            sender.sendMessage(new TextComponent(ChatColor.GREEN + "Added player to the queue"));

        }

    }
}
