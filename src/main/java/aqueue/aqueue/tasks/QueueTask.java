package aqueue.aqueue.tasks;

import aqueue.aqueue.Queue;
import aqueue.aqueue.string.Placeholders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Each run connects up to timer-to-amount queued players to their stored target servers, then
 * sends a position update to those still waiting.
 */
public class QueueTask implements Runnable {

    private Queue queue;

    public QueueTask(Queue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        if(queue.getQueuePlayers().isEmpty()) {return;} //Stops the task if the queue is empty.
        if(queue.getConfig().getConfig().getInt("aQueue.players-needed") > queue.getProxy().getPlayers().size()) {return;} //Stops the task if #size of players in proxy is less than from traffic peak at config.
        // With timer-to-amount 5 and 12 queued players, 5 connect this run and 7 remain. With 3
        // queued players, all 3 connect.
        int playersPerWave = queue.getConfig().getConfig().getInt("aQueue.timer-to-amount"); //Gets the amount of players that will connect per run
        if(queue.getQueuePlayers().size() < playersPerWave) { //If #size of queue's players is less than mentioned from config connect the rest.
            for(String queuedPlayerName : new ArrayList<>(queue.getQueuePlayers().keySet())) {
                // A paused target server ends the whole run, which also skips the remaining
                // players and the update messages below.
                if(queue.getPausedQueues().containsKey(queue.getQueuePlayers().get(queuedPlayerName).getName()) && queue.getPausedQueues().get(queue.getQueuePlayers().get(queuedPlayerName).getName())) return; //If queue is paused stop.
                queue.getAuthorizedQueuePlayers().add(queuedPlayerName); //Authorise the player so ServerConnectEvent lets them through, then remove them from both lists.
                ProxiedPlayer queuedPlayer = queue.getProxy().getPlayer(queuedPlayerName);
                queuedPlayer.connect(queue.getQueuePlayers().get(queuedPlayerName));
                queue.getQueuePlayers().remove(queuedPlayerName);
                queue.getAuthorizedQueuePlayers().remove(queuedPlayerName);
            }
        } else { //Connects amount of players equal to config.
            // The first playersPerWave keys are copied into a list first, so removing players
            // inside the loop does not change what is being iterated.
            List<String> keys = queue.getQueuePlayers().keySet().stream().limit(playersPerWave).collect(Collectors.toList());
            for(String queuedPlayerName : keys) {
                if(queue.getPausedQueues().containsKey(queue.getQueuePlayers().get(queuedPlayerName).getName())) {if(queue.getPausedQueues().get(queue.getQueuePlayers().get(queuedPlayerName).getName())) return;} //If queue is paused stop.
                queue.getAuthorizedQueuePlayers().add(queuedPlayerName); //Authorise the player so ServerConnectEvent lets them through, then remove them from both lists.
                ProxiedPlayer queuedPlayer = queue.getProxy().getPlayer(queuedPlayerName);
                queuedPlayer.connect(queue.getQueuePlayers().get(queuedPlayerName));
                queue.getQueuePlayers().remove(queuedPlayerName);
                queue.getAuthorizedQueuePlayers().remove(queuedPlayerName);
            }
        }
        // Only players still queued after this wave are considered for an update.
        for(ProxiedPlayer player : queue.getProxy().getPlayers()) {
            if(!queue.getQueuePlayers().containsKey(player.getName())) continue; //Only players still in the queue get an update.
            // Players queued for a server not listed in aQueue.hubs get no update message.
            if(!queue.getConfig().getConfig().getStringList("aQueue.hubs").contains(queue.getQueuePlayers().get(player.getName()).getName())) continue;
            if(queue.getAuthorizedQueuePlayers().contains(player.getName())) continue;
            // Positions are recomputed after this wave's removals, so with 7 left the first
            // waiting player sees POSITION 1 and SIZE 7.
            int position = getPosition(player.getName());
            int size = queue.getQueuePlayers().size();
            Map<String, String> placeholders = new HashMap<>();
            String message = queue.getConfig().getConfig().getString("aQueue.messages.update-queue");
            placeholders.put("POSITION", position + "");
            placeholders.put("SIZE", size + "");
            placeholders.put("SERVER", queue.getQueuePlayers().get(player.getName()).getName());
            player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', Placeholders.replaceStrPlaceholders(message, placeholders))));
        }
    }

    //Returns position of queue player in the queue.
    private int getPosition(String player) {
        int position = 1;
        for(String playerName : queue.getQueuePlayers().keySet()) {
            if(player.equals(playerName)) return position;
            position++;
        }
        return -1;
    }

}
