/*
 * Checks the chat room screen and the row of each attachment kind against the stub ChannelRoutes
 * server. setUp creates the channel turma-a with ana and bia as members, and open builds
 * ChatRoomActivity for a channel id. Messages come from the server's stored list, are parsed from
 * wire JSON through ChatController.fromJson, or are built directly by the message helper.
 * BaseChatAttachment.create then picks the row class for each message, and getView binds a row
 * that tests inspect, recycle and tap. A sent message is followed through its status ordinal as
 * the server answers.
 */
package app.chat;

import static app.testing.StubServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import app.chat.attachment.BaseChatAttachment;
import app.controller.AppController;
import app.testing.PicassoReset;
import app.testing.StubServer;
import app.util.ServerEvent;
import app.util.ServerEvent.FileCategory;
import stubs.server.ApiServer;
import stubs.server.ChannelRoutes;
import stubs.server.Json;
import tv.ip.conectaai.R;
import tv.ip.my.activities.ChatRoomActivity;
import tv.ip.my.activities.MyWebViewActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomTest {
    @Rule
    public final PicassoReset picassoReset = new PicassoReset();
    private ApiServer server;
    private ChannelRoutes channels;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        StubServer.signIn(server, "ana", "Ana");
        channels = server.area(ChannelRoutes.class);
        channels.addChannel("turma-a", "Turma A", "aulas", "ana", "bia");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ChatRoomActivity open(String channel) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatRoomActivity.class);
        intent.putExtra(ChatRoomActivity.EXTRA_CHANNEL, channel);
        return Robolectric.buildActivity(ChatRoomActivity.class, intent).setup().get();
    }

    /**
     * Type and status are stored as enum ordinals. Every status except NONE marks the message as
     * outgoing, so NONE gives one received from bia. The same location caption is set for every
     * kind, and the location tests rely on it.
     */
    private static ChatMessage message(FileCategory kind, ServerEvent.DeliveryPriority status, String localPath) {
        ChatMessage m = new ChatMessage();
        m.type = kind.ordinal();
        m.status = status.ordinal();
        m.outgoing = status != ServerEvent.DeliveryPriority.NONE;
        m.sender = "bia";
        m.localPath = localPath;
        m.caption = "location=-46.6:-23.5";
        return m;
    }

    /**
     * Binds with a null convertView, so each call gets a freshly built row rather than a recycled
     * one.
     */
    private static View row(ChatRoomActivity room, int position) {
        ListView list = room.listView;
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void receivedMessageShowsAndTypedTextIsSentToTheServer() throws Exception {
        // The message is stored on the server before the room opens, so it arrives with the room's
        // history.
        Map<String, Object> held = Json.obj("type", "text", "text", "Bom dia, turma", "from", "bia", "id", 7L, "sent", 1000L);
        channels.channels.get("turma-a").messages.add(held);
        final ChatRoomActivity room = open("turma-a");
        waitFor(() -> room.chatController.messages.size() == 1);
        View received = row(room, 0);
        assertEquals("bia", ((TextView) received.findViewById(R.id.txt_name)).getText().toString());
        // Only the start of the text is checked, so anything the row adds after it does not
        // matter.
        assertTrue(((TextView) received.findViewById(R.id.txt_message)).getText().toString().startsWith("Bom dia, turma"));

        ((EditText) room.findViewById(R.id.txt_input)).setText("Olá a todos");
        room.findViewById(R.id.btn_send).performClick();
        // The sent message sits at index 1 locally before the server confirms it; its status is
        // then polled until it reaches SERVER_RECEIVED.
        final ChatMessage sent = room.chatController.messages.get(1);
        waitFor(() -> sent.status == ServerEvent.DeliveryPriority.SERVER_RECEIVED.ordinal());

        // The server's copy must carry the typed text, the signed-in sender and the channel as its
        // target.
        Map<String, Object> kept = channels.channels.get("turma-a").messages.get(1);
        assertEquals("Olá a todos", kept.get("text"));
        assertEquals("ana", kept.get("from"));
        assertEquals("turma-a", kept.get("target"));
        View sentRow = row(room, 1);
        assertEquals(View.VISIBLE, sentRow.findViewById(R.id.icon_status_srv_rcv).getVisibility());
        assertEquals(View.GONE, sentRow.findViewById(R.id.icon_status_sending).getVisibility());
        assertEquals("", ((EditText) room.findViewById(R.id.txt_input)).getText().toString());
    }

    @Test
    public void locationRowShowsTheAddressTheServerSent() throws Exception {
        channels.channels.get("turma-a").messages.add(Json.obj("text", "location=-46.6:-23.5", "address", "Av. Paulista, 1000", "from", "bia", "id", 8L));
        final ChatRoomActivity room = open("turma-a");
        waitFor(() -> room.chatController.messages.size() == 1);
        // The row shows the address the server sent, not the raw coordinates.
        assertTrue(((TextView) row(room, 0).findViewById(R.id.txt_message)).getText().toString().startsWith("Av. Paulista, 1000"));
    }

    @Test
    public void textToAChannelTheServerLacksShowsAsFailed() throws Exception {
        // The server has no such channel, so the text ends in ERROR and its row shows the failed
        // icon.
        final ChatRoomActivity room = open("sem-canal");
        room.chatController.sendText("oi");
        final ChatMessage sent = room.chatController.messages.get(0);
        waitFor(() -> sent.status == ServerEvent.DeliveryPriority.ERROR.ordinal());
        View sentRow = row(room, 0);
        assertEquals(View.VISIBLE, sentRow.findViewById(R.id.icon_failed).getVisibility());
    }

    /** Each kind read back from its wire JSON gives the same wire JSON and its own row. */
    @Test
    public void eachKindsWireJsonAndRowComeFromItsMessage() throws Exception {
        ChatRoomActivity room = open("turma-a");
        FrameLayout parent = new FrameLayout(room);
        // Each entry holds the wire JSON, the simple name of the expected attachment class, and
        // the expected start of the row text, or null when that text is not checked.
        String[][] kinds = {
                {"{\"type\":\"text\",\"text\":\"oi\"}", "TextChatAttachment", "oi"},
                {"{\"type\":\"text\",\"text\":\"image= foto.jpg\",\"file_id\":\"f1\"}", "ImageChatAttachment", null},
                {"{\"type\":\"text\",\"text\":\"sticker=gato\",\"file_id\":\"s1\"}", "StickerChatAttachment", null},
                {"{\"type\":\"text\",\"text\":\"link={}\",\"link\":{\"image\":\"\",\"description\":\"Desc\",\"title\":\"Titulo\",\"name\":\"site.example\",\"href\":\"http://site.example/\",\"text\":\"veja\"}}", "LinkChatAttachment", "veja"},
                {"{\"type\":\"text\",\"text\":\"location=-46.6:-23.5\",\"location\":[-46.6,-23.5]}", "LocationChatAttachment", null},
                {"{\"type\":\"text\",\"text\":\"proposal={}\",\"proposal\":{\"name\":\"Curso\",\"href\":\"http://loja.example/\",\"price\":\"R$ 10\",\"image\":\"http://loja.example/i.png\"}}", "ProposalChatAttachment", "Curso"},
        };
        for (String[] kind : kinds) {
            JSONObject wire = new JSONObject(kind[0]);
            // The sender is added and differs from the own nick passed to fromJson, so every entry
            // reads as a received message.
            wire.put("from", "bia");
            ChatMessage message = ChatController.fromJson(wire, "turma-a", "ana");
            BaseChatAttachment attachment = BaseChatAttachment.create(room, room.chatController, message);
            assertEquals(kind[1], attachment.getClass().getSimpleName());
            JSONObject json = attachment.toJson();
            // The "{}" placeholder is dropped before the comparison; for example, "link={}"
            // becomes "link=", which the rebuilt text must start with.
            assertTrue(kind[1], json.getString("text").startsWith(wire.getString("text").replace("{}", "")));
            assertEquals("turma-a", json.getString("target"));
            for (String key : new String[]{"file_id", "link", "proposal", "location"}) {
                // Structured fields are compared by their JSON text, and only for keys that the
                // wire copy has.
                if (wire.has(key)) assertEquals(key, wire.get(key).toString(), json.get(key).toString());
            }
            View row = attachment.getView(0, null, parent);
            assertEquals("bia", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
            if (kind[2] != null) {
                assertTrue(kind[1], ((TextView) row.findViewById(R.id.txt_message)).getText().toString().startsWith(kind[2]));
            }
        }
    }

    @Test
    public void linkRowTapOpensTheInAppBrowser() throws Exception {
        ChatRoomActivity room = open("turma-a");
        // The link JSON has no type field and still parses into a link row.
        ChatMessage message = ChatController.fromJson(new JSONObject("{\"text\":\"link={}\",\"from\":\"bia\",\"link\":{\"title\":\"T\",\"href\":\"http://site.example/a\"}}"), "turma-a", "ana");
        View row = BaseChatAttachment.create(room, room.chatController, message).getView(0, null, new FrameLayout(room));
        row.findViewById(R.id.link_view).performClick();
        Intent started = shadowOf(room).getNextStartedActivity();
        assertEquals(MyWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://site.example/a", started.getStringExtra("HREF"));
    }

    @Test
    public void imageDownloadsAfterTheStoragePermissionAndOpensFull() throws Exception {
        // Both storage permissions are granted up front, so the download tap runs without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 PNG is served as file f1, the file id the message refers to.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        channels.files.put("f1", png.toByteArray());
        ChatRoomActivity room = open("turma-a");
        final ChatMessage message = ChatController.fromJson(new JSONObject("{\"id\":3,\"text\":\"image= foto.jpg\",\"file_id\":\"f1\",\"from\":\"bia\"}"), "turma-a", "ana");
        BaseChatAttachment attachment = BaseChatAttachment.create(room, room.chatController, message);
        View row = attachment.getView(0, null, new FrameLayout(room));
        row.findViewById(R.id.btn_download).performClick();
        // the local server may have answered already
        assertTrue(AppController.instance.isPending(3) || message.downloaded);
        waitFor(() -> message.downloaded);
        assertFalse(AppController.instance.isPending(3));
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(message.localPath).toPath()));

        // Binding into the same row again reflects the finished download: the download view is
        // gone and a thumb tap opens the saved file.
        row = attachment.getView(0, row, new FrameLayout(room));
        assertEquals(View.GONE, row.findViewById(R.id.download_view).getVisibility());
        row.findViewById(R.id.img_thumb).performClick();
        Intent started = shadowOf(room).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(message.localPath, started.getStringExtra("IMAGE_FILE_URI"));
    }

    /** A recycled image or sticker row drops the old message's tap, and a sent channel copy binds without a download button. */
    @Test
    public void recycledImageRowsDropTheOldTapAndNeedNoDownloadButton() throws Exception {
        ChatRoomActivity room = open("turma-a");
        FrameLayout parent = new FrameLayout(room);
        for (FileCategory kind : new FileCategory[]{FileCategory.IMAGE, FileCategory.STICKER}) {
            // A READ message with a local path binds a thumb tap; binding a SENDING one into the
            // same row must remove it.
            View row = BaseChatAttachment.create(room, room.chatController, message(kind, ServerEvent.DeliveryPriority.READ, "/sdcard/a.jpg")).getView(0, null, parent);
            assertTrue(row.findViewById(R.id.img_thumb).hasOnClickListeners());
            row = BaseChatAttachment.create(room, room.chatController, message(kind, ServerEvent.DeliveryPriority.SENDING, "/sdcard/b.jpg")).getView(0, row, parent);
            assertFalse(kind.name(), row.findViewById(R.id.img_thumb).hasOnClickListeners());

            ((ChatMessage.ViewHolder) row.getTag()).downloadButton = null;
            ChatMessage channelCopy = message(kind, ServerEvent.DeliveryPriority.SERVER_RECEIVED, null);
            channelCopy.isChannel = true;
            assertSame(row, BaseChatAttachment.create(room, room.chatController, channelCopy).getView(0, row, parent));
        }
    }

    /** A long press selects the row and is consumed, so no tap follows it. */
    @Test
    public void longPressSelectsTheRowWithoutATap() throws Exception {
        ChatRoomActivity room = open("turma-a");
        FileCategory[] kinds = {FileCategory.LINK, FileCategory.LOCATION, FileCategory.IMAGE, FileCategory.STICKER};
        for (int position = 0; position < kinds.length; position++) {
            // NONE status makes each message incoming with no local file. Each kind is bound at
            // its own position so the selection check can use that position.
            View row = BaseChatAttachment.create(room, room.chatController, message(kinds[position], ServerEvent.DeliveryPriority.NONE, null)).getView(position, null, new FrameLayout(room));
            // True from performLongClick means the press was consumed; the link row's target is
            // its link view, and the other rows use the thumb.
            assertTrue(kinds[position].name(), row.findViewById(position == 0 ? R.id.link_view : R.id.img_thumb).performLongClick());
            assertTrue(room.chatController.isSelected(position));
        }
    }

    /** A proposal without an image, bound into a recycled row, shows its own price, name and link. */
    @Test
    public void proposalWithoutImageOnARecycledRowShowsItsOwnProduct() throws Exception {
        ChatRoomActivity room = open("turma-a");
        View row = null;
        // The first proposal has an image and the second does not. Binding the second into the
        // first's row shows whether stale values are overwritten.
        for (String proposal : new String[]{"{\"name\":\"Curso\",\"href\":\"http://loja.example/a\",\"price\":\"R$ 10\",\"image\":\"http://loja.example/i.png\"}",
                "{\"name\":\"Livro\",\"href\":\"http://loja.example/b\",\"price\":\"R$ 20\"}"}) {
            ChatMessage m = ChatController.fromJson(new JSONObject("{\"text\":\"proposal={}\",\"from\":\"bia\"}").put("proposal", new JSONObject(proposal)), "turma-a", "ana");
            row = BaseChatAttachment.create(room, room.chatController, m).getView(0, row, new FrameLayout(room));
        }
        // The type field of a proposal row shows the price.
        assertEquals("R$ 20", ((TextView) row.findViewById(R.id.txt_type)).getText().toString());
        assertEquals("Livro", ((TextView) row.findViewById(R.id.txt_message)).getText().toString());
        row.findViewById(R.id.btn_action).performClick();
        assertEquals("http://loja.example/b", shadowOf(room).getNextStartedActivity().getStringExtra("HREF"));
    }

    /** A location caption that is not numeric reads back as text, and a tap on such a map does nothing. */
    @Test
    public void nonNumericLocationCaptionDoesNotCrash() throws Exception {
        ChatRoomActivity room = open("turma-a");
        // Coordinates that are not numeric make fromJson fall back to a plain text message.
        ChatMessage m = ChatController.fromJson(new JSONObject("{\"text\":\"location=norte:sul\",\"location\":[],\"from\":\"bia\"}"), "turma-a", "ana");
        assertEquals(FileCategory.TEXT.ordinal(), m.type);
        // A location message with the bad caption is built directly, bypassing the parse, to check
        // the map tap.
        m = message(FileCategory.LOCATION, ServerEvent.DeliveryPriority.NONE, null);
        m.caption = "location=norte:sul";
        BaseChatAttachment.create(room, room.chatController, m).getView(0, null, new FrameLayout(room)).findViewById(R.id.img_thumb).performClick();
        // The tap on the map starts no activity.
        assertNull(shadowOf(room).getNextStartedActivity());
    }
}
