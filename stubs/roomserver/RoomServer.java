/*
 * Stand-in for the RTC room server (a signalling service that can't be had here): a loopback
 * WebSocket server with rooms and members. A member that joins gets its publisher handle and an
 * offer for each stream already published in the room; a publisher's offer is answered and
 * offered, on a new subscriber handle, to every other member; a member that leaves is announced.
 * Start: RoomServer [port], default 8188.
 */
package roomserver;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.ext.ShadowRTCPeerConnection;

public class RoomServer extends WebSocketServer {
    private static class Member {
        WebSocket socket;
        String room;
        long userId;
        long publisherHandle;
        String offer;
        /** Subscriber handle for each publisher's stream that this member was offered. */
        final Map<Long, Long> subscriptions = new ConcurrentHashMap<>();
    }

    private final Map<WebSocket, Member> members = new ConcurrentHashMap<>();
    private long nextHandle = 1000;
    /** Serialises the callbacks; not this server, which WebSocketServer.stop() holds while it joins them. */
    private final Object lock = new Object();

    public RoomServer(int port) {
        super(new InetSocketAddress("localhost", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        RoomServer server = new RoomServer(args.length > 0 ? Integer.parseInt(args[0]) : 8188);
        server.start();
        System.out.println("room server on ws://localhost:" + server.getAddress().getPort());
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        synchronized (lock) {
            handle(socket, text);
        }
    }

    private void handle(WebSocket socket, String text) {
        try {
            JSONObject msg = new JSONObject(text);
            String cmd = msg.getString("cmd");
            Member member = members.get(socket);
            if ("join".equals(cmd)) {
                member = new Member();
                member.socket = socket;
                member.room = msg.getString("room");
                member.userId = msg.getLong("userId");
                member.publisherHandle = nextHandle++;
                members.put(socket, member);
                send(member, new JSONObject().put("cmd", "joined")
                        .put("handleId", String.valueOf(member.publisherHandle)));
                for (Member other : others(member)) {
                    if (other.offer != null) {
                        offer(member, other);
                    }
                }
            } else if ("publish".equals(cmd) && member != null) {
                member.offer = msg.getJSONObject("jsep").getString("sdp");
                send(member, new JSONObject().put("cmd", "answer")
                        .put("handleId", String.valueOf(member.publisherHandle))
                        .put("jsep", jsep("answer", ShadowRTCPeerConnection.answer(member.offer))));
                for (Member other : others(member)) {
                    offer(other, member);
                }
            } else if ("start".equals(cmd) && member != null) {
                System.out.println("member " + member.userId + " subscribed on handle " + msg.optString("handleId"));
            } else if ("leave".equals(cmd)) {
                leave(socket);
            }
        } catch (JSONException e) {
            System.out.println("bad message: " + text);
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        synchronized (lock) {
            leave(socket);
        }
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        System.out.println("error: " + e);
    }

    @Override
    public void onStart() {
    }

    private void leave(WebSocket socket) {
        Member member = members.remove(socket);
        if (member == null) {
            return;
        }
        System.out.println("member " + member.userId + " left room " + member.room);
        for (Member other : others(member)) {
            Long handle = other.subscriptions.remove(member.userId);
            if (handle != null) {
                try {
                    send(other, new JSONObject().put("cmd", "leaving").put("handleId", String.valueOf(handle))
                            .put("feed", member.userId));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Offers publisher's stream to member on a new subscriber handle, with the feed as its mid. */
    private void offer(Member member, Member publisher) throws JSONException {
        long handle = nextHandle++;
        member.subscriptions.put(publisher.userId, handle);
        long ssrc = 0;
        for (String line : publisher.offer.split("\r?\n")) {
            if (line.startsWith("a=ssrc:")) {
                ssrc = Long.parseLong(line.substring(7).split(" ")[0]);
            }
        }
        String sdp = ShadowRTCPeerConnection.sdp(handle, List.of(String.valueOf(publisher.userId)),
                "sendonly", ssrc);
        send(member, new JSONObject().put("cmd", "offer").put("handleId", String.valueOf(handle))
                .put("feed", publisher.userId).put("jsep", jsep("offer", sdp)));
    }

    private List<Member> others(Member member) {
        List<Member> others = new ArrayList<>();
        for (Member other : members.values()) {
            if (other != member && other.room.equals(member.room)) {
                others.add(other);
            }
        }
        return others;
    }

    private static JSONObject jsep(String type, String sdp) throws JSONException {
        return new JSONObject().put("type", type).put("sdp", sdp);
    }

    private void send(Member member, JSONObject msg) {
        if (member.socket.isOpen()) {
            member.socket.send(msg.toString());
        }
    }
}
