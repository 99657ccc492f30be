package app.chat;

import static app.testing.StubServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

    private static View row(ChatRoomActivity room, int position) {
        ListView list = room.listView;
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void receivedMessageShowsAndTypedTextIsSentToTheServer() throws Exception {
        Map<String, Object> held = Json.obj("type", "text", "text", "Bom dia, turma", "from", "bia", "id", 7L, "sent", 1000L);
        channels.channels.get("turma-a").messages.add(held);
        final ChatRoomActivity room = open("turma-a");
        waitFor(() -> room.chatController.messages.size() == 1);
        View received = row(room, 0);
        assertEquals("bia", ((TextView) received.findViewById(R.id.txt_name)).getText().toString());
        assertTrue(((TextView) received.findViewById(R.id.txt_message)).getText().toString().startsWith("Bom dia, turma"));

        ((EditText) room.findViewById(R.id.txt_input)).setText("Olá a todos");
        room.findViewById(R.id.btn_send).performClick();
        final Message2 sent = room.chatController.messages.get(1);
        waitFor(() -> sent.status == ServerEvent.DeliveryPriority.SERVER_RECEIVED.ordinal());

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
        assertTrue(((TextView) row(room, 0).findViewById(R.id.txt_message)).getText().toString().startsWith("Av. Paulista, 1000"));
    }

    @Test
    public void textToAChannelTheServerLacksShowsAsFailed() throws Exception {
        final ChatRoomActivity room = open("sem-canal");
        room.chatController.sendText("oi");
        final Message2 sent = room.chatController.messages.get(0);
        waitFor(() -> sent.status == ServerEvent.DeliveryPriority.ERROR.ordinal());
        View sentRow = row(room, 0);
        assertEquals(View.VISIBLE, sentRow.findViewById(R.id.icon_failed).getVisibility());
    }

    /** Each kind read back from its wire JSON gives the same wire JSON and its own row. */
    @Test
    public void eachKindsWireJsonAndRowComeFromItsMessage() throws Exception {
        ChatRoomActivity room = open("turma-a");
        FrameLayout parent = new FrameLayout(room);
        String[][] kinds = {
                {"{\"type\":\"text\",\"text\":\"oi\"}", "TextChatAttachment", "oi"},
                {"{\"type\":\"text\",\"text\":\"image= foto.jpg\",\"file_id\":\"f1\"}", "ImageChatAttachment", null},
                {"{\"type\":\"text\",\"text\":\"sticker=gato\",\"file_id\":\"s1\"}", "ImageChatAttachment2", null},
                {"{\"type\":\"text\",\"text\":\"link={}\",\"link\":{\"image\":\"\",\"description\":\"Desc\",\"title\":\"Titulo\",\"name\":\"site.example\",\"href\":\"http://site.example/\",\"text\":\"veja\"}}", "LinkChatAttachment", "veja"},
                {"{\"type\":\"text\",\"text\":\"location=-46.6:-23.5\",\"location\":[-46.6,-23.5]}", "LocationChatAttachment", null},
                {"{\"type\":\"text\",\"text\":\"proposal={}\",\"proposal\":{\"name\":\"Curso\",\"href\":\"http://loja.example/\",\"price\":\"R$ 10\",\"image\":\"http://loja.example/i.png\"}}", "ProposalChatAttachment", "Curso"},
        };
        for (String[] kind : kinds) {
            JSONObject wire = new JSONObject(kind[0]);
            wire.put("from", "bia");
            Message2 message = ChatController.fromJson(wire, "turma-a", "ana");
            BaseChatAttachment attachment = BaseChatAttachment.create(room, room.chatController, message);
            assertEquals(kind[1], attachment.getClass().getSimpleName());
            JSONObject json = attachment.toJson();
            assertTrue(kind[1], json.getString("text").startsWith(wire.getString("text").replace("{}", "")));
            assertEquals("turma-a", json.getString("target"));
            for (String key : new String[]{"file_id", "link", "proposal", "location"}) {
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
        Message2 message = ChatController.fromJson(new JSONObject("{\"text\":\"link={}\",\"from\":\"bia\",\"link\":{\"title\":\"T\",\"href\":\"http://site.example/a\"}}"), "turma-a", "ana");
        View row = BaseChatAttachment.create(room, room.chatController, message).getView(0, null, new FrameLayout(room));
        row.findViewById(R.id.link_view).performClick();
        Intent started = shadowOf(room).getNextStartedActivity();
        assertEquals(MyWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://site.example/a", started.getStringExtra("HREF"));
    }

    @Test
    public void imageDownloadsAfterTheStoragePermissionAndOpensFull() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        channels.files.put("f1", png.toByteArray());
        ChatRoomActivity room = open("turma-a");
        final Message2 message = ChatController.fromJson(new JSONObject("{\"id\":3,\"text\":\"image= foto.jpg\",\"file_id\":\"f1\",\"from\":\"bia\"}"), "turma-a", "ana");
        BaseChatAttachment attachment = BaseChatAttachment.create(room, room.chatController, message);
        View row = attachment.getView(0, null, new FrameLayout(room));
        row.findViewById(R.id.btn_download).performClick();
        // the local server may have answered already
        assertTrue(AppController.instance.isPending(3) || message.downloaded);
        waitFor(() -> message.downloaded);
        assertFalse(AppController.instance.isPending(3));
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(message.localPath).toPath()));

        row = attachment.getView(0, row, new FrameLayout(room));
        assertEquals(View.GONE, row.findViewById(R.id.download_view).getVisibility());
        row.findViewById(R.id.img_thumb).performClick();
        Intent started = shadowOf(room).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(message.localPath, started.getStringExtra("IMAGE_FILE_URI"));
    }
}
