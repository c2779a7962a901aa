/*
 * Admin command that takes a named online player out of the shared queue. It requires a player
 * name and a server listed under aQueue.servers, but the server is only validated. The entry is
 * removed by player name whichever server it targets.
 */
package aqueue.aqueue.commands;

import aqueue.aqueue.Queue;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class RemoveCommand extends Command {

    private Queue queue;

    public RemoveCommand(String name, Queue queue) {
        super(name);
        this.queue = queue;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Senders without queue.admin get no reply.
        if (!sender.hasPermission("queue.admin")) return;

        if (args.length == 0) {
            sender.sendMessage(new TextComponent(ChatColor.RED + "/remove <player> <serverName>"));
            return;

        }
        // Only exactly two arguments act; other counts above zero do nothing and send no message.
        if (args.length == 2) {
            ProxiedPlayer targetPlayer = ProxyServer.getInstance().getPlayer(args[0]);
            String serverTarget = args[1];
            // The lookup covers only online players, so a queued name that is no longer online
            // cannot be removed here.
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
            // If the player has no queue entry, control skips to the "not in a queue" reply.
            if(queue.getQueuePlayers().containsKey(targetPlayer.getName()))
            {
                queue.getQueuePlayers().remove(targetPlayer.getName());
                sender.sendMessage(new TextComponent(ChatColor.GREEN + "You have removed the player from the queue"));
                return;
            }
            sender.sendMessage(new TextComponent(ChatColor.RED + "Player is not in a queue!"));
        }
    }
}
