package aqueue.aqueue.listeners;

import aqueue.aqueue.Queue;
import aqueue.aqueue.string.Placeholders;

import java.util.HashMap;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Holds back connects to servers listed in aQueue.servers once the proxy has at least
 * players-needed players. The connect is cancelled and the player is queued until QueueTask
 * authorizes them.
 */
public class QueueListener implements Listener {

    private Queue queue;

    public QueueListener(Queue queue) {
        this.queue = queue;
    }

    //Listens to ServerConnectEvent Event.
    @EventHandler
    public void onServerConnect(ServerConnectEvent e) {
        ProxiedPlayer player = e.getPlayer(); //Gets player object from serverconnectevent.
        // These checks come before every other branch, so below the peak or for unlisted servers
        // nobody is queued or sent any message.
        if(queue.getConfig().getConfig().getInt("aQueue.players-needed") > queue.getProxy().getPlayers().size()) {return;} //If #size of players in proxy is less than from traffic peak at config will not queue.
        if(!queue.getConfig().getConfig().getStringList("aQueue.servers").contains(e.getTarget().getName())) {return;} //If server is not in config will not queue.
        if(player.getServer() != null && e.getTarget() == player.getServer().getInfo()) { //If player is trying to connect to same server, send message saying you're connected there.
            player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', queue.getConfig().getConfig().getString("aQueue.messages.already-connected"))));
            return;
        }
        // Bypass is checked after the same-server check, so bypass holders still get the
        // already-connected message.
        if(player.hasPermission("queue.bypass")) {return;} //If player has permission queue.bypass bypass queue.
        // A queued player's repeat connect is only let through when QueueTask has authorized them.
        // The event is left uncancelled and both entries are dropped.
        if(queue.getQueuePlayers().containsKey(player.getName())) { //If the player is already in the queue.
            if(queue.getAuthorizedQueuePlayers().contains(player.getName())) { //If they're authorized from tasks player remove him from list and queue object and send a message saying he's connected to server.
                queue.getAuthorizedQueuePlayers().remove(player.getName());
                queue.getQueuePlayers().remove(player.getName());
                player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', queue.getConfig().getConfig().getString("aQueue.messages.connected-to-server"))));
            } else { //If the player is not authorized to leave queue send message saying he's already queued.
                player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', queue.getConfig().getConfig().getString( "aQueue.messages.already-queued"))));
                e.setCancelled(true);
            }
        } else { //If the player is not in queue add it in queue and send message saying he's queued.
            // The player must be in the map before getPosition runs, or the position would come
            // back as -1.
            queue.getQueuePlayers().put(player.getName(), e.getTarget());
            int position = getPosition(player.getName());
            int size = queue.getQueuePlayers().size();
            Map<String, String> placeholders = new HashMap<>();
            String message = queue.getConfig().getConfig().getString("aQueue.messages.added-to-queue");
            placeholders.put("POSITION", position + "");
            placeholders.put("SIZE", size + "");
            placeholders.put("SERVER", queue.getQueuePlayers().get(player.getName()).getName());
            player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', Placeholders.replaceStrPlaceholders(message, placeholders))));
            e.setCancelled(true);
        }
    }

    //Returns position of queue player
    private int getPosition(String player) {
        int position = 1;
        for(String playerName : queue.getQueuePlayers().keySet()) {
            if(player.equals(playerName)) return position;
            position++;
        }
        return -1;
    }

}
