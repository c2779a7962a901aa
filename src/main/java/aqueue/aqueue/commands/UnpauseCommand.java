/*
 * Admin command that marks a configured server's queue as unpaused in the shared pausedQueues map,
 * mirroring PauseCommand. After the permission and server-list checks, it flips a true flag to
 * false, refuses if the flag is already false, and records false for a server never seen before.
 */
package aqueue.aqueue.commands;

import aqueue.aqueue.Queue;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

public class UnpauseCommand extends Command {

    private Queue queue;

    public UnpauseCommand(String name, Queue queue) {
        super(name);
        this.queue = queue;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {

        // Senders without queue.admin get no reply.
        if (!sender.hasPermission("queue.admin")) return;
        if (args.length == 0) {
            sender.sendMessage(new TextComponent(ChatColor.RED + "/unpause <serverName>"));
            return;

        }
        // Only the first argument is read.
        String serverTarget = args[0];
        if (!queue.getConfig().getConfig().getStringList("aQueue.servers").contains(serverTarget)){
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&',
                    "&cInvalid server name!")));
            return;
        }


        if(queue.getPausedQueues().containsKey(serverTarget))
        {
            // True means currently paused, so this is the one case where state changes from paused
            // to unpaused.
            if(queue.getPausedQueues().get(serverTarget)){
                sender.sendMessage(new TextComponent(ChatColor.GREEN + "The queue for " + serverTarget + " has been unpaused!"));
                queue.getPausedQueues().remove(serverTarget);
                queue.getPausedQueues().put(serverTarget, false);
                return;
            }
            sender.sendMessage(new TextComponent(ChatColor.RED + "The queue for " + serverTarget + " is already unpaused"));
            return;
        }
        // A server with no entry gets an explicit false and the sender is told it was unpaused,
        // even though it was never paused.
        queue.getPausedQueues().put(serverTarget, false);
        sender.sendMessage(new TextComponent(ChatColor.GREEN + "The queue for " + serverTarget + " has been unpaused!"));
    }
}
