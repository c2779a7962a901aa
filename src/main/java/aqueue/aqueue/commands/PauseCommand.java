/*
 * Admin command that marks a configured server's queue as paused in the shared pausedQueues map.
 * After the permission and server-list checks it handles three cases: already paused (refused),
 * previously unpaused (flag switched to true) and never seen (new true entry).
 */
package aqueue.aqueue.commands;

import aqueue.aqueue.Queue;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

public class PauseCommand extends Command {


    private Queue queue;

    public PauseCommand(String name, Queue queue) {
        super(name);
        this.queue = queue;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {

        // Senders without queue.admin get no reply.
        if (!sender.hasPermission("queue.admin")) return;
        if (args.length == 0) {
            sender.sendMessage(new TextComponent(ChatColor.RED + "/pause <serverName>"));
            return;

        }
        // Only the first argument is read; any further arguments are ignored.
        String serverTarget = args[0];
        if (!queue.getConfig().getConfig().getStringList("aQueue.servers").contains(serverTarget)){
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&',
                    "&cInvalid server name!")));
            return;
        }


        // An existing key holds true or false from an earlier pause or unpause.
        if(queue.getPausedQueues().containsKey(serverTarget))
        {
            if(queue.getPausedQueues().get(serverTarget)){
                sender.sendMessage(new TextComponent(ChatColor.RED + "The queue for " + serverTarget + " is already paused"));
                return;
            }
            // Replacing the value this way leaves the same map state as a plain put of true.
            queue.getPausedQueues().remove(serverTarget);
            queue.getPausedQueues().put(serverTarget, true);
            sender.sendMessage(new TextComponent(ChatColor.GREEN + "The queue for " + serverTarget + " has been paused!"));
            return;
        }
        // First time this server is paused: a new entry is created.
        queue.getPausedQueues().put(serverTarget, true);
        sender.sendMessage(new TextComponent(ChatColor.GREEN + "The queue for " + serverTarget + " has been paused!"));
    }
}
