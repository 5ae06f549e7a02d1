/*
 * Tracks the live rooms the client is in, each a DirectBroadcastManager matched by its room info's
 * lid. Rooms are entered with addRoom and left with removeRoom. In between, incoming chat messages
 * go to the room whose lid equals the message's chat id, and start, stop and error reports are
 * passed to the stored manager. When the entered or left room's manager is host, a
 * kDirectBroadcastingAction event is posted on the default EventBus.
 */
package cn.obvalia.talk.broadcast;

import cn.cydevex.EnumHolder;
import cn.obvalia.talk.chat.message.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class DirectBroadcastingRoomManager {
    public enum BroadcastAction {
        kDirectBroadcastingAction,
        kDirectBroadcastingDelete
    }

    private List<DirectBroadcastManager> rooms = new ArrayList<>();

    /**
     * Linear search by lid that returns the first match, or null when no held room has that id.
     */
    private DirectBroadcastManager findRoom(long chatId) {
        for (DirectBroadcastManager room : rooms) {
            if (room.getRoomInfo().getLid() == chatId) {
                return room;
            }
        }
        return null;
    }

    /**
     * The lookup is by lid, so a manager already held for that room is used in place of a new one
     * built from roomInfo and extra. The chosen manager enters the room before the host check
     * runs.
     */
    public DirectBroadcastManager addRoom(RoomInfo roomInfo, String extra) {
        DirectBroadcastManager manager = findRoom(roomInfo.getLid());
        if (manager == null) {
            manager = new DirectBroadcastManager(roomInfo, extra);
        }
        rooms.add(manager);
        manager.enterRoom();

        if (manager.isHost()) {
            de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(BroadcastAction.kDirectBroadcastingAction));
        }
        return manager;
    }

    /**
     * Only the first room whose lid matches the message's chat id receives it; a message for a
     * room not held here is dropped without error.
     */
    public void handleMessage(ChatMessage msg) {
        for (DirectBroadcastManager room : rooms) {
            if (msg.getChatId() == room.getRoomInfo().getLid()) {
                room.handleChatMessage(msg);
                break;
            }
        }
    }

    /**
     * The argument is matched by lid, not by identity, so the stored manager is the one that
     * leaves and is removed. Throws RuntimeException when no held room has that lid.
     */
    public void removeRoom(DirectBroadcastManager manager) {
        DirectBroadcastManager rm = findRoom(manager.getRoomInfo().getLid());
        if (rm == null) {
            throw new RuntimeException("Cannot leave room: "
                    + manager.getRoomInfo().getLid()
                    + " as this room is not managed by this manager");
        }
        rm.leaveRoom();
        rooms.remove(rm);

        if (rm.isHost()) {
            de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(BroadcastAction.kDirectBroadcastingAction));
        }
    }

    /**
     * The error text is sent as a chat through the stored manager; an unmatched lid throws
     * RuntimeException.
     */
    public void reportError(DirectBroadcastManager manager, String error) {
        DirectBroadcastManager rm = findRoom(manager.getRoomInfo().getLid());
        if (rm == null) {
            throw new RuntimeException("Cannot hostReportRoomError in DirectBroadcastingRoomManager: " + manager.getRoomInfo().getLid());
        }
        rm.sendChat(error);
    }

    public boolean hasRooms() {
        return rooms.size() > 0;
    }

    public void startBroadcast(DirectBroadcastManager manager) {
        DirectBroadcastManager rm = findRoom(manager.getRoomInfo().getLid());
        if (rm == null) {
            throw new RuntimeException("Cannot startBroadcast: " + manager.getRoomInfo().getLid());
        }
        rm.startLive();
    }

    /**
     * True when any held room reports isHost; with no rooms it returns false.
     */
    public boolean isBroadcasting() {
        for (DirectBroadcastManager rm : rooms) {
            if (rm.isHost()) {
                return true;
            }
        }
        return false;
    }

    public void stopBroadcast(DirectBroadcastManager manager) {
        DirectBroadcastManager rm = findRoom(manager.getRoomInfo().getLid());
        if (rm == null) {
            throw new RuntimeException("Cannot stopBroadcast: " + manager.getRoomInfo().getLid());
        }

        rm.stopLive();
    }
}
