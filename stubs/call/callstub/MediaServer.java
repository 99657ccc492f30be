// Stand-in for the media server (not rebuilt): in-process, it keeps each channel's members and their live media ids, which media each client receives, and relays frames and the shared video to the clients in the channel.
package callstub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MediaServer {

    public interface Listener {
        void onMembersChanged(List<Member> members);

        void onFrame(int mediaId, int width, int height, int[] pixels, boolean keyFrame);

        void onKeyFrameRequest();

        void onSharedVideo(String url);
    }

    public static class Member {
        public final String nick;
        public int mid;
        public int sid;
        public boolean mlive;
        public boolean slive;

        Member(String nick) {
            this.nick = nick;
        }

        Member copy() {
            Member m = new Member(nick);
            m.mid = mid;
            m.sid = sid;
            m.mlive = mlive;
            m.slive = slive;
            return m;
        }
    }

    /**
     * This app's own connection, once it has joined a channel.
     */
    public Client client;

    private final Map<String, List<Client>> channels = new HashMap<>();
    private final Map<String, String> sharedVideos = new HashMap<>();
    private int nextMediaId = 1;

    public synchronized Client connect(String channel, String nick, Listener listener) {
        Client c = new Client(channel, nick, listener);
        List<Client> clients = channels.get(channel);
        if (clients == null) {
            clients = new ArrayList<>();
            channels.put(channel, clients);
        }
        clients.add(c);
        membersChanged(channel);
        String url = sharedVideos.get(channel);
        if (url != null) {
            listener.onSharedVideo(url);
        }
        return c;
    }

    private List<Client> clientsOf(String channel) {
        List<Client> clients = channels.get(channel);
        return clients == null ? new ArrayList<Client>() : new ArrayList<>(clients);
    }

    private void membersChanged(String channel) {
        List<Client> clients = clientsOf(channel);
        List<Member> members = new ArrayList<>();
        for (Client c : clients) {
            members.add(c.member.copy());
        }
        for (Client c : clients) {
            c.listener.onMembersChanged(members);
        }
    }

    public class Client {
        public final String channel;
        public final String nick;
        public final Listener listener;
        public final Member member;
        public final Api api = new Api(this);
        /**
         * All media of the channel, or only the ids in selected.
         */
        public boolean receiveAll = true;
        public final Set<Integer> selected = new TreeSet<>();
        public boolean receiveSlave = false;
        public boolean connected = true;

        Client(String channel, String nick, Listener listener) {
            this.channel = channel;
            this.nick = nick;
            this.listener = listener;
            this.member = new Member(nick);
        }

        boolean receives(int mediaId) {
            return connected && (receiveAll || selected.contains(mediaId));
        }

        public void disconnect() {
            synchronized (MediaServer.this) {
                connected = false;
                List<Client> clients = channels.get(channel);
                if (clients != null) {
                    clients.remove(this);
                }
                membersChanged(channel);
            }
        }
    }

    public class Api {
        private final Client c;

        Api(Client c) {
            this.c = c;
        }

        public void requestSelectMediaIdRx(int mediaId) {
            requestSelectMediaIdRxSet(new int[]{mediaId}, true, false);
        }

        /**
         * Receive only these media ids; slave asks for the senders' low-resolution copies.
         */
        public void requestSelectMediaIdRxSet(int[] mediaIds, boolean video, boolean slave) {
            synchronized (MediaServer.this) {
                Set<Integer> before = new TreeSet<>(c.selected);
                c.selected.clear();
                if (video) {
                    for (int id : mediaIds) {
                        c.selected.add(id);
                    }
                }
                boolean wasAll = c.receiveAll;
                c.receiveAll = false;
                c.receiveSlave = slave;
                for (Client sender : clientsOf(c.channel)) {
                    int mid = sender.member.mid;
                    if (mid > 0 && c.selected.contains(mid) && !wasAll && !before.contains(mid)) {
                        sender.listener.onKeyFrameRequest();
                    }
                }
            }
        }

        public void requestSelectMediaIdRxAll() {
            synchronized (MediaServer.this) {
                c.selected.clear();
                c.receiveAll = true;
                c.receiveSlave = false;
            }
        }

        /**
         * Starts or stops this client's camera media; a new media id is given at each start.
         */
        public void requestTransmission(boolean on) {
            synchronized (MediaServer.this) {
                c.member.mlive = on;
                c.member.mid = on ? nextMediaId++ : 0;
                membersChanged(c.channel);
            }
        }

        public void requestScreenShare(boolean on) {
            synchronized (MediaServer.this) {
                c.member.slive = on;
                c.member.sid = on ? nextMediaId++ : 0;
                membersChanged(c.channel);
            }
        }

        public void sendFrame(boolean sharing, int width, int height, int[] pixels, boolean keyFrame) {
            int mediaId = sharing ? c.member.sid : c.member.mid;
            if (mediaId <= 0) {
                return;
            }
            for (Client receiver : clientsOf(c.channel)) {
                if (receiver != c && receiver.receives(mediaId)) {
                    receiver.listener.onFrame(mediaId, width, height, pixels, keyFrame);
                }
            }
        }

        /**
         * Shares a video page with the channel; null stops it.
         */
        public void shareVideo(String url) {
            synchronized (MediaServer.this) {
                if (url == null) {
                    sharedVideos.remove(c.channel);
                } else {
                    sharedVideos.put(c.channel, url);
                }
            }
            for (Client receiver : clientsOf(c.channel)) {
                receiver.listener.onSharedVideo(url);
            }
        }
    }
}
