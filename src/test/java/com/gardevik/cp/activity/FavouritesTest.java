/*
 * Exercises the favourites screen, FileCollectActivity, which is reached from the Document tab's
 * list menu. The data is made on the stub server before the app logs in. Each test seeds files,
 * folders and favourites through DocSteps, opens the screen and waits for the expected rows. It
 * then drives a row click or the selection bar, and checks both what the screen does and what the
 * server holds. DocSteps holds the shared steps: finding and ticking rows in a document list,
 * reaching the selection bar and the list menu, and sending signed-in HTTP requests. Between tests
 * the server is stopped, ActivityManagerUtil entries are dropped and DownloadFileService's static
 * thread list is cleared.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.idle;
import static com.gardevik.cp.activity.SpineTestSupport.latestDialog;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.names;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.popupText;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.document.DocumentFragment;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.service.DownloadFileService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.FileItemTransportObject;
import com.gardevik.cp.widget.PullDownView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cpserver.StubServer;
import cpserver.Subscriptions;

/** 我的收藏 from the Document tab's list menu: list, open, download, share, remove, go to the folder. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // This runs before any login, so the app meets ws1 already marked paid on the server.
        Subscriptions.markPaid(server, "ws1");
        ActivityManagerUtil.remove("MainTabActivity");
        ActivityManagerUtil.remove("DocumentDao");
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
        ActivityManagerUtil.remove("DocumentFragment");
        ActivityManagerUtil.remove("DocumentDao");
        // A favourite's row click starts DownloadFileService, and its static thread list would
        // otherwise carry over into the next test.
        DownloadFileService.mThreads.clear();
    }

    @Test
    public void listsFavouritesAndOpensOneDownloadingItInTheForeground() throws Exception {
        byte[] content = "第一周：放线、开挖".getBytes(StandardCharsets.UTF_8);
        String plan = DocSteps.upload(server, "", "施工计划.txt", content);
        DocSteps.favourite(server, plan);
        DocSteps.favourite(server, DocSteps.folder(server, "资料"));
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态

        FileCollectActivity collect = DocSteps.openFromListMenu(main, R.string.document_popwin_collect,
                FileCollectActivity.class);
        ListView list = DocSteps.list(collect);
        // The order is asserted exactly: the folder 资料 comes before 施工计划.txt, even though it was
        // favourited after the file.
        waitFor("the favourites", () -> names(list).equals(Arrays.asList("资料", "施工计划.txt")));

        DocSteps.clickRow(list, "施工计划.txt");
        // the system runs the service the screen started; Robolectric only records it
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The row click must have asked for DownloadFileService; the recorded intent is then run
        // through a ServiceController so that the download really takes place.
        assertEquals(DownloadFileService.class.getName(), started.getComponent().getClassName());
        ServiceController<DownloadFileService> service = Robolectric.buildService(DownloadFileService.class, started);
        service.create().startCommand(0, 1);
        // Peeking leaves the started activity in place, so the next line can take it.
        waitFor("the file opened", () -> shadowOf(collect).peekNextStartedActivity() != null);

        Intent view = shadowOf(collect).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the .txt ending of the viewed data is checked; the full URI is the assertion
        // message if the check fails.
        assertTrue(view.getData().toString(), view.getData().toString().endsWith(".txt"));
        assertArrayEquals(content, Files.readAllBytes(new File(DownloadFileService.SD_PATH + "施工计划.txt").toPath()));
        // started with startForegroundService, the service went foreground, and left it when done
        ShadowService shadow = shadowOf(service.get());
        // A notification id of 0 would mean that no startForeground call was recorded.
        assertTrue(shadow.getLastForegroundNotificationId() != 0);
        // isForegroundStopped is polled, through a method reference, until the service has left
        // the foreground.
        waitFor("the foreground ended", shadow::isForegroundStopped);
    }

    @Test
    public void downloadsSharesAndRemovesAFavourite() throws Exception {
        String plan = DocSteps.upload(server, "", "plan.pdf", "%PDF".getBytes(StandardCharsets.UTF_8));
        DocSteps.favourite(server, plan);
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        FileCollectActivity collect = DocSteps.openFromListMenu(main, R.string.document_popwin_collect,
                FileCollectActivity.class);
        ListView list = DocSteps.list(collect);
        waitFor("the favourites", () -> names(list).equals(Arrays.asList("plan.pdf")));

        // 下载: the transfer list gets the file
        DocSteps.check(list, "plan.pdf");
        // Ticking a row's check box shows the selection bar, and selectMenu asserts that the bar
        // is showing before one of its buttons is pressed.
        DocSteps.selectMenu(collect).findViewById(R.id.multi_file_download).performClick();
        Intent transfer = waitForStart(collect, FileTransferActivity.class);
        // FileTransferActivity is started with transferType 0 and a serialized list of FileItems,
        // and the first queued item must be the favourite itself.
        assertEquals(0, transfer.getIntExtra("transferType", -1));
        List<FileItem> queued = ((FileItemTransportObject) transfer.getSerializableExtra("list")).getList();
        assertEquals(plan, queued.get(0).getId());

        // 分享 as a link: the link is copied, the server holds the share (each action closes the bar;
        // the row is ticked again to bring it back)
        DocSteps.check(list, "plan.pdf");
        DocSteps.check(list, "plan.pdf");
        DocSteps.selectMenu(collect).findViewById(R.id.multi_file_share).performClick();
        // The link option of the share dialog is chosen; the test then waits until the clipboard
        // holds a token link.
        latestDialog().findViewById(R.id.lay_link).performClick();
        waitFor("the link", () -> DocSteps.clipboard(collect).contains("/document/token/"));
        // \w+ takes the token up to the first non-word character, so "/document/token/ab12?x"
        // yields "ab12".
        Matcher m = Pattern.compile("/document/token/(\\w+)").matcher(DocSteps.clipboard(collect));
        assertTrue(m.find());
        String shares = DocSteps.request(server, "GET", "/document/ws/ws1/public", null);
        // The server's list of public shares must hold that same token together with the file's
        // id.
        assertTrue(shares, shares.contains("\"token\":\"" + m.group(1) + "\"") && shares.contains(plan));

        // 取消收藏
        DocSteps.check(list, "plan.pdf");
        DocSteps.check(list, "plan.pdf");
        DocSteps.selectMenu(collect).findViewById(R.id.multi_file_uncollect).performClick();
        // The right button of the confirm dialog agrees to the removal.
        latestDialog().findViewById(R.id.commondialog_right_btn).performClick();
        waitFor("the favourite removed", () -> names(list).isEmpty());
        assertEquals("取消收藏成功", popupText());
        // The server's favourites must be the empty JSON array, not just the list on screen.
        assertEquals("[]", DocSteps.request(server, "GET", "/workspace/ws1/favorites", null));
    }

    @Test
    public void downloadsAFavouriteFolderWithAFile() throws Exception {
        String folder = DocSteps.folder(server, "资料");
        String spec = DocSteps.upload(server, folder, "规范.pdf", "%PDF".getBytes(StandardCharsets.UTF_8));
        String plan = DocSteps.upload(server, "", "plan.pdf", "%PDF".getBytes(StandardCharsets.UTF_8));
        DocSteps.favourite(server, folder);
        DocSteps.favourite(server, plan);
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        FileCollectActivity collect = DocSteps.openFromListMenu(main, R.string.document_popwin_collect,
                FileCollectActivity.class);
        ListView list = DocSteps.list(collect);
        // Only the count is checked here: both rows must be listed, and their order does not
        // matter to this test.
        waitFor("the favourites", () -> names(list).size() == 2);

        // 下载 of the folder and the file: the transfer list gets the folder's file and the file
        DocSteps.check(list, "资料");
        DocSteps.check(list, "plan.pdf");
        DocSteps.selectMenu(collect).findViewById(R.id.multi_file_download).performClick();
        Intent transfer = waitForStart(collect, FileTransferActivity.class);
        List<FileItem> queued = ((FileItemTransportObject) transfer.getSerializableExtra("list")).getList();
        HashSet<String> ids = new HashSet<>();
        for (FileItem item : queued) {
            ids.add(item.getId());
        }
        // The folder itself is not queued; its file 规范.pdf is, next to plan.pdf, and comparing
        // sets ignores the queue's order.
        assertEquals(new HashSet<>(Arrays.asList(spec, plan)), ids);
    }

    @Test
    public void goesToTheFolderOfAFavouriteAndBackToTheRoot() throws Exception {
        String folder = DocSteps.folder(server, "资料");
        String spec = DocSteps.upload(server, folder, "规范.pdf", "%PDF".getBytes(StandardCharsets.UTF_8));
        DocSteps.upload(server, folder, "附图.dwg", "dwg".getBytes(StandardCharsets.UTF_8));
        DocSteps.favourite(server, spec);
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        // The main screen's document list, kept so it can be watched after the favourites screen
        // sends the user back.
        ListView documents = DocSteps.list(main);
        waitFor("the root folder", () -> names(documents).equals(Arrays.asList("资料")));

        FileCollectActivity collect = DocSteps.openFromListMenu(main, R.string.document_popwin_collect,
                FileCollectActivity.class);
        ListView list = DocSteps.list(collect);
        waitFor("the favourites", () -> names(list).equals(Arrays.asList("规范.pdf")));
        DocSteps.check(list, "规范.pdf");
        DocSteps.selectMenu(collect).findViewById(R.id.multi_file_goto).performClick();
        // Going to the folder starts MainTabActivity and finishes the favourites screen.
        Intent back = waitForStart(collect, MainTabActivity.class);
        assertTrue(collect.isFinishing());

        // MainTabActivity is singleTask: the running main screen gets the intent
        new Instrumentation().callActivityOnNewIntent(main, back);
        // The contents are compared as sets, so the two files may be listed in any order.
        waitFor("the favourite's folder", () -> new HashSet<>(names(documents))
                .equals(new HashSet<>(Arrays.asList("规范.pdf", "附图.dwg"))));
        TextView left = (TextView) main.findViewById(R.id.common_titlebarleft_btn);
        // The left title button now reads app_title_lefttxt2, and the click below uses it to
        // return to the root.
        assertEquals(main.getString(R.string.app_title_lefttxt2), left.getText().toString());

        left.performClick();
        waitFor("the root folder again", () -> names(documents).equals(Arrays.asList("资料")));
        // Back at the root, the static DocumentFragment.isFromCollectPage must have been reset to
        // false.
        assertEquals(false, DocumentFragment.isFromCollectPage);
    }
}

/** Steps on the document screens and the stub server, shared by the document tests. */
final class DocSteps {

    private DocSteps() {
    }

    static ListView list(Activity activity) {
        // The same view id serves the main screen's document list and the favourites screen, so
        // either activity can be passed.
        return ((PullDownView) activity.findViewById(R.id.document_pull_down_view)).getListView();
    }

    static int row(ListView list, String name) {
        // The name's index is used directly as the child index and as the click position, so this
        // relies on the list showing no header row before the named rows.
        int row = names(list).indexOf(name);
        assertTrue(name + " listed in " + names(list), row >= 0);
        return row;
    }

    static void clickRow(ListView list, String name) {
        int row = row(list, name);
        // The row index serves as both the position and the id given to performItemClick.
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    /** Taps the row's check box (it toggles and reports the click). */
    static void check(ListView list, String name) {
        ((CheckBox) list.getChildAt(row(list, name)).findViewById(R.id.iv_file_choose)).performClick();
        idle();
    }

    /** The bar of the screen's selection mode (its menuSelectView). */
    static View selectMenu(Activity activity) throws Exception {
        // getDeclaredField looks only at the activity's own class, so the field must be declared
        // there and not in a superclass; reflection opens the private field.
        Field f = activity.getClass().getDeclaredField("menuSelect");
        f.setAccessible(true);
        PopupWindow popup = (PopupWindow) f.get(activity);
        assertTrue("the selection bar is shown", popup.isShowing());
        return popup.getContentView();
    }

    /** From the Document tab: the list menu (列表), then its row. */
    static <T extends Activity> T openFromListMenu(MainTabActivity main, int row, Class<T> screen) {
        // list_new_file_layout opens the list menu, which is then read from DialogUtil's static
        // mPopupWindow.
        main.findViewById(R.id.list_new_file_layout).performClick();
        idle();
        PopupWindow popup = DialogUtil.mPopupWindow;
        assertNotNull("the list menu is shown", popup);
        // The menu row is found by its text, which is the string of the given resource, and the
        // row is clicked through that text's parent view.
        View text = find(popup.getContentView(), main.getString(row));
        assertNotNull(main.getString(row) + " in the menu", text);
        ((View) text.getParent()).performClick();
        idle();
        // The recorded start of the screen is launched with open, so the activity returned is a
        // live one.
        return open(screen, waitForStart(main, screen));
    }

    /**
     * Searches depth first, in child order, and returns the first TextView whose whole text equals
     * the given text, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String clipboard(Context context) {
        CharSequence text = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
        // An empty clipboard gives "", so callers can use contains without a null check.
        return text == null ? "" : text.toString();
    }

    // ---------------------------------------------------------------- the server, as the signed-in user

    /** A file put into a folder of ws1 (parentId "" = the root); returns its id. */
    static String upload(StubServer server, String parentId, String name, byte[] content) throws Exception {
        // An empty parent id means the root: upload(server, "", "plan.pdf", …) posts to
        // /workspace/ws1/file/id/root-ws1?file&name=plan.pdf.
        String parent = parentId.isEmpty() ? "root-ws1" : parentId;
        String id = id(request(server, "POST", "/workspace/ws1/file/id/" + parent + "?file&name="
                + URLEncoder.encode(name, "UTF-8"), content));
        // Keeps consecutive uploads at least 2 ms apart.
        Thread.sleep(2);
        return id;
    }

    static String folder(StubServer server, String name) throws Exception {
        // Makes the folder under the root path and returns the first id field of the reply.
        return id(request(server, "POST", "/workspace/ws1/file/path/?folder&name=" + URLEncoder.encode(name, "UTF-8"),
                null));
    }

    static void favourite(StubServer server, String id) {
        // The form body ids=<id> has no leading '{' and the path has no ?file, so request() sends
        // it as application/x-www-form-urlencoded.
        request(server, "POST", "/document/id/file/" + id + "?favorite", ("ids=" + id).getBytes(StandardCharsets.UTF_8));
    }

    static String request(StubServer server, String method, String path, byte[] body) {
        return request(server, method, path, body, token(server));
    }

    /** The app's token once signed in, else one of the seed account's own. */
    private static String token(StubServer server) {
        // Once the app has logged in, its token is reused, so requests run as the app's own user.
        if (!Constants.currentToken.isEmpty()) {
            return Constants.currentToken;
        }
        // Before that, the seed demo account logs in with an empty token, which sends no
        // Authorization header, and the access_token field of the reply is taken.
        String login = request(server, "POST", "/account/login",
                "{\"username\":\"demo\",\"password\":\"demo123\"}".getBytes(StandardCharsets.UTF_8), "");
        Matcher m = Pattern.compile("\"access_token\":\"([^\"]+)\"").matcher(login);
        assertTrue(login, m.find());
        return m.group(1);
    }

    private static String request(StubServer server, String method, String path, byte[] body, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
            c.setRequestMethod(method);
            if (!token.isEmpty()) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                c.setDoOutput(true);
                // The content type is chosen in order: a body starting with '{' is JSON; otherwise
                // a path containing ?file means raw bytes; anything else is sent as a form.
                c.setRequestProperty("Content-Type", body.length > 0 && body[0] == '{' ? "application/json"
                        : path.contains("?file") ? "application/octet-stream" : "application/x-www-form-urlencoded");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body);
                }
            }
            // Any status other than 200 fails the test, with the path as the message.
            assertEquals(path, 200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            // The exception is wrapped unchecked, so callers such as favourite need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    private static String id(String json) {
        // Takes the first string value under a key named exactly id; a key such as fileid does not
        // match, because the quote must come right before id.
        Matcher m = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(json);
        assertTrue(json, m.find());
        return m.group(1);
    }
}
