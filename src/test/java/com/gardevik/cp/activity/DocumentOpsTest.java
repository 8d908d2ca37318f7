/*
 * Drives the Document tab of MainTabActivity under Robolectric against a StubServer started for
 * each test, and checks each tab action both on screen and through the server's own API. Each test
 * seeds workspace ws1 through request, which logs in as demo on first use and keeps the bearer
 * token. It then logs in through the app, switches to the 文档 tab and waits for the rows and
 * DocumentFragment.isPrivileges before tapping anything. Rows are reached through check,
 * DialogUtil popups through clickPopupRow, and the fragment's private popup fields through
 * reflection. Setup and teardown clear the registered screens and the fragment's static flags, so
 * no test inherits another's state.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.idle;
import static com.gardevik.cp.activity.SpineTestSupport.latestDialog;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.names;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.popupText;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardevik.cp.activity.document.DocumentFragment;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cpserver.Expiry;
import cpserver.StubServer;
import cpserver.Subscriptions;

/** The Document tab's own jobs, from the main screen: expiry lock, sort and lists, folders, favourites, public links, shares, quota. */
@RunWith(RobolectricTestRunner.class)
public class DocumentOpsTest {

    /**
     * Started in setUp and stopped in tearDown; url() prefixes every API path, and the lines of
     * log() are searched for requests the app must not have made.
     */
    private StubServer server;
    /**
     * Bearer token of the demo account; null until the first request, then left empty while that
     * login call runs so the login itself goes out without an Authorization header.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        server = SpineTestSupport.startServer();
        // Clears a MainTabActivity that an earlier test left registered, so lookups by this name
        // find only this test's screen.
        ActivityManagerUtil.remove("MainTabActivity");
        // Reset before the test as well as after it, so a failed earlier run cannot leave
        // selection mode switched on.
        resetStatics();
    }

    @After
    public void tearDown() throws Exception {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
        // The fragment is registered under its own name, and popupOf looks it up there, so it is
        // removed as well.
        ActivityManagerUtil.remove("DocumentFragment");
        resetStatics();
    }

    /** The fragment's selection state is static (kept across instances). */
    private static void resetStatics() throws Exception {
        // chooseImg_visible is private, so it is cleared by reflection; the target passed to set
        // is null because the field is static.
        Field f = DocumentFragment.class.getDeclaredField("chooseImg_visible");
        f.setAccessible(true);
        f.set(null, false);
        DocumentFragment.isFromCollectPage = false;
    }

    @Test
    public void expiredWorkspaceIsToldMenuButtonHiddenAndSideMenuLocked() {
        // Marked before launch, so the very first workspace check already sees ws1 as expired.
        Expiry.markExpired(server, "ws1");
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        waitFor("the expiry notice", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.spacework_expire),
                textOf(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg_txtv)));
        // With the workspace expired, the title bar's left button is hidden altogether.
        assertEquals(View.GONE, main.findViewById(R.id.common_titlebarleft_btn).getVisibility());
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.maintab_drawer);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawer.getDrawerLockMode(Gravity.START));
        // No listing request containing "?children" may reach the server while the workspace is
        // expired.
        assertTrue(server.log().stream().noneMatch(l -> l.contains("?children")));
    }

    @Test
    public void sortsByNameAndTimeAndOpensFavouritesAndPublicViews() throws Exception {
        // Paid, so the tab goes on to list files; DocumentTabTest shows that an unpaid ws1 never
        // does.
        Subscriptions.markPaid(server, "ws1");
        upload("b.txt", "bb");
        upload("c.txt", "cc");
        // a.txt is uploaded last and so is the newest file, which the time sort below relies on.
        String a = upload("a.txt", "aa");
        folder("资料");
        // The favourite call sends a form body "ids=<id>", and the public call sends no body at
        // all.
        request("POST", "/document/id/file/" + a + "?favorite", "ids=" + a);
        request("PUT", "/workspace/ws1/file/id/" + a + "?public", null);

        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        ListView list = list(main);
        waitFor("the root folder", () -> names(list).size() == 4 && DocumentFragment.isPrivileges);
        // In name order the folder sorts ahead of the files.
        assertEquals(Arrays.asList("资料", "a.txt", "b.txt", "c.txt"), names(list));

        click(main, R.id.sort_file_layout);
        // The second sort row orders by time; with uploads made in the order b, c, a, the
        // newest-first result is a, c, b, and the folder stays on top.
        clickPopupRow(main.getString(R.string.sortwin_title_text2));
        assertEquals(Arrays.asList("资料", "a.txt", "c.txt", "b.txt"), names(list));
        click(main, R.id.sort_file_layout);
        // The first sort row brings the name order back.
        clickPopupRow(main.getString(R.string.sortwin_title_text1));
        assertEquals(Arrays.asList("资料", "a.txt", "b.txt", "c.txt"), names(list));

        click(main, R.id.list_new_file_layout);
        clickPopupRow(main.getString(R.string.document_popwin_collect));
        FileCollectActivity collect = open(FileCollectActivity.class, waitForStart(main, FileCollectActivity.class));
        ListView favourites = list(collect);
        // Only a.txt was marked as a favourite, so it must be the only row.
        waitFor("the favourites", () -> names(favourites).equals(Arrays.asList("a.txt")));

        click(main, R.id.list_new_file_layout);
        clickPopupRow(main.getString(R.string.document_popwin_share));
        FileShareActivity shares = open(FileShareActivity.class, waitForStart(main, FileShareActivity.class));
        ListView links = list(shares);
        // Only a.txt was made public, so the share screen must list just that file.
        waitFor("the public links", () -> names(links).equals(Arrays.asList("a.txt")));
    }

    @Test
    public void createsFolderRenamesAndDeletesSeveral() throws Exception {
        Subscriptions.markPaid(server, "ws1");
        upload("x.txt", "x");
        upload("y.txt", "y");
        upload("z.txt", "z");
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        ListView list = list(main);
        waitFor("the root folder", () -> names(list).size() == 3 && DocumentFragment.isPrivileges);

        click(main, R.id.new_folder_layout);
        Dialog create = latestDialog();
        ((EditText) create.findViewById(R.id.createfiledialog_editetext)).setText("a/b");
        create.findViewById(R.id.createfiledialog_right_btn).performClick();
        assertEquals(main.getString(R.string.createfolder_dialog_info2), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.createfiledialog_editetext)).setText("报告");
        create.findViewById(R.id.createfiledialog_right_btn).performClick();
        waitFor("the new folder", () -> names(list).contains("报告"));
        // The new folder must exist on the server too, not only in the list.
        assertTrue(rootNames().contains("报告"));

        check(list, "x.txt");
        click(main, R.id.multi_more_op);
        // menuMore is the fragment's private PopupWindow field; popupOf also asserts that it is
        // showing.
        popupOf("menuMore").findViewById(R.id.file_rename_op).performClick();
        Dialog rename = latestDialog();
        EditText name = (EditText) rename.findViewById(R.id.filerenamedialog_editetext);
        // The rename box is filled with the name without its extension, and the new name "合同"
        // comes back as "合同.txt".
        assertEquals("x", name.getText().toString());
        name.setText("合同");
        rename.findViewById(R.id.filerenamedialog_right_btn).performClick();
        waitFor("the new name", () -> names(list).contains("合同.txt"));
        assertTrue(rootNames().contains("合同.txt"));

        check(list, "y.txt");
        check(list, "z.txt");
        // Both checked rows are deleted in one action, once the confirmation dialog's right button
        // is tapped.
        click(main, R.id.multi_file_delete);
        latestDialog().findViewById(R.id.commondialog_right_btn).performClick();
        waitFor("the rows gone", () -> !names(list).contains("y.txt") && !names(list).contains("z.txt"));
        // A TreeSet is compared, so the server's order doesn't matter, and no other file may
        // remain.
        assertEquals(new TreeSet<>(Arrays.asList("报告", "合同.txt")), rootNames());
    }

    @Test
    public void addsAndRemovesFavouriteAndPublishesAndUnpublishes() throws Exception {
        Subscriptions.markPaid(server, "ws1");
        upload("plan.pdf", "%PDF");
        upload("memo.txt", "memo");
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        ListView list = list(main);
        waitFor("the root folder", () -> names(list).size() == 2 && DocumentFragment.isPrivileges);

        check(list, "plan.pdf");
        click(main, R.id.multi_more_op);
        popupOf("menuMore").findViewById(R.id.file_collect_op).performClick();
        // The success text appears in the popup read by popupText.
        waitFor("the favourite", () -> main.getString(R.string.tv_file_op_collect_success).equals(popupText()));
        assertTrue(request("GET", "/workspace/ws1/favorites", null).contains("plan.pdf"));
        // Tapping plan.pdf's box again toggles it before memo.txt is chosen.
        check(list, "plan.pdf");

        check(list, "memo.txt");
        click(main, R.id.multi_more_op);
        popupOf("menuMore").findViewById(R.id.file_more).performClick();
        Dialog more = latestDialog();
        // memo.txt is not yet public, so the more dialog offers the publish label.
        assertEquals(main.getString(R.string.tv_file_op_public), textOf(more.findViewById(R.id.file_public)));
        more.findViewById(R.id.file_publiclay).performClick();
        // The copy row of the next dialog puts the link on the clipboard; the wait below polls
        // until it holds a /document/token/ URL.
        latestDialog().findViewById(R.id.file_public_copylay).performClick();
        waitFor("the public link", () -> clipboard(main).contains("/document/token/"));
        String link = clipboard(main);
        assertTrue(request("GET", "/workspace/ws1/public", null).contains(link));
        // Stripping the server URL leaves the link's path, and fetching it must return the raw
        // content "memo".
        assertEquals("memo", request("GET", link.substring(server.url().length()), null));

        // Tapping memo.txt's box again before the menu is reopened.
        check(list, "memo.txt");
        click(main, R.id.multi_more_op);
        popupOf("menuMore").findViewById(R.id.file_more).performClick();
        more = latestDialog();
        // Once the file is public, the same row reads "取消公开", and tapping it withdraws the link.
        assertEquals("取消公开", textOf(more.findViewById(R.id.file_public)));
        more.findViewById(R.id.file_publiclay).performClick();
        // request throws no checked exception, so it can be polled inside a waitFor lambda until
        // the server lists no links.
        waitFor("the link taken back", () -> request("GET", "/workspace/ws1/public", null).equals("[]"));

        click(main, R.id.list_new_file_layout);
        clickPopupRow(main.getString(R.string.document_popwin_collect));
        FileCollectActivity collect = open(FileCollectActivity.class, waitForStart(main, FileCollectActivity.class));
        ListView favourites = list(collect);
        waitFor("the favourites", () -> names(favourites).equals(Arrays.asList("plan.pdf")));
        check(favourites, "plan.pdf");
        // On the favourites screen the multi-select bar is the private View field menuSelectView,
        // not a PopupWindow.
        popupOf(collect, "menuSelectView", View.class).findViewById(R.id.multi_file_uncollect).performClick();
        latestDialog().findViewById(R.id.commondialog_right_btn).performClick();
        waitFor("the favourite removed", () -> names(favourites).isEmpty());
        // The server's favourites list must be empty after the confirmed removal.
        assertEquals("[]", request("GET", "/workspace/ws1/favorites", null));
    }

    @Test
    public void sharesAsLinkWithValidityAndPasswordAndToWeChatAndQq() throws Exception {
        Subscriptions.markPaid(server, "ws1");
        upload("plan.pdf", "%PDF");
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        ListView list = list(main);
        waitFor("the root folder", () -> names(list).size() == 1 && DocumentFragment.isPrivileges);

        check(list, "plan.pdf");
        // Two taps toggle the box on and off, so nothing is chosen and the share button answers
        // with the choose-a-file toast.
        check(list, "plan.pdf");
        click(main, R.id.multi_file_share);
        assertEquals(main.getString(R.string.document_choose_notice), ShadowToast.getTextOfLatestToast());

        check(list, "plan.pdf");
        click(main, R.id.multi_file_share);
        Dialog share = latestDialog();
        share.findViewById(R.id.rb_sevenday).performClick();
        // Seven-day validity plus a password, so the copied text carries both the token and the
        // password.
        share.findViewById(R.id.cb_pwd).performClick();
        // Lower bound for the expiry check below, taken before the link is made.
        long before = System.currentTimeMillis();
        share.findViewById(R.id.lay_link).performClick();
        waitFor("the link", () -> clipboard(main).contains("访问密码"));
        // Group 1 is the token in word characters, and group 2 is the digit password that follows
        // a newline, a space and "访问密码：".
        Matcher m = Pattern.compile("/document/token/(\\w+)\\n 访问密码：(\\d+)").matcher(clipboard(main));
        assertTrue(clipboard(main), m.find());
        String listed = request("GET", "/document/ws/ws1/public", null);
        // The server's listing must hold the same token and password that were copied.
        assertTrue(listed, listed.contains("\"token\":\"" + m.group(1) + "\""));
        assertTrue(listed, listed.contains("\"password\":\"" + m.group(2) + "\""));
        long expire = Long.parseLong(field(listed, "expireTime"));
        // Seven days is 7 × 24 × 3600 × 1000 = 604,800,000 ms; the expiry must fall between before
        // + 604,800,000 − 60,000 and now + 604,800,000, which allows a minute of slack below.
        assertTrue(expire >= before + 7L * 24 * 3600 * 1000 - 60000 && expire <= System.currentTimeMillis() + 7L * 24 * 3600 * 1000);

        click(main, R.id.multi_file_share);
        latestDialog().findViewById(R.id.lay_wechat).performClick();
        waitFor("the WeChat notice", () -> "您还未安装微信客户端".equals(ShadowToast.getTextOfLatestToast()));

        click(main, R.id.multi_file_share);
        latestDialog().findViewById(R.id.lay_qq).performClick();
        waitFor("the QQ answer", () -> "分享出错".equals(popupText()));
        // Three share actions have run by now, and the listing must hold exactly three tokens.
        assertEquals(3, count(request("GET", "/document/ws/ws1/public", null), "\"token\""));

        // Kept so the wait below can tell the new link from the first one.
        String first = m.group(1);
        click(main, R.id.multi_file_share);
        share = latestDialog();
        // Forever validity without a password, so the matcher below looks only for a token.
        share.findViewById(R.id.rb_forever).performClick();
        share.findViewById(R.id.lay_link).performClick();
        waitFor("the forever link", () -> clipboard(main).contains("/document/token/") && !clipboard(main).contains(first));
        m = Pattern.compile("/document/token/(\\w+)").matcher(clipboard(main));
        assertTrue(clipboard(main), m.find());
        listed = request("GET", "/document/ws/ws1/public", null);
        assertTrue(listed, listed.contains("\"token\":\"" + m.group(1) + "\""));
        // field returns the first expireTime in the listing, and it must read 0 for the forever
        // link.
        assertEquals("0", field(listed, "expireTime"));
        // The forever link is the fourth token.
        assertEquals(4, count(listed, "\"token\""));
    }

    @Test
    public void listMenuUndimsWhenClosedAndShowsStorageQuota() throws Exception {
        Subscriptions.markPaid(server, "ws1");
        // 3 × 512 × 1024 = 1,572,864 bytes, which is exactly 1.5 × 1,048,576, so the quota dialog
        // should show "1.50MB".
        byte[] data = new byte[3 * 512 * 1024];
        // ISO_8859_1 maps each byte to one char, and request encodes the body back with the same
        // charset, so all 1,572,864 bytes reach the server unchanged.
        upload("model.rvt", new String(data, StandardCharsets.ISO_8859_1));
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        ListView list = list(main);
        waitFor("the root folder", () -> names(list).size() == 1 && DocumentFragment.isPrivileges);

        click(main, R.id.list_new_file_layout);
        // While the list menu is shown, the activity window is dimmed to alpha 0.5.
        assertEquals(0.5f, main.getWindow().getAttributes().alpha, 0f);
        DialogUtil.mPopupWindow.dismiss(); // the back key: the popup's own window closes it
        assertEquals(1f, main.getWindow().getAttributes().alpha, 0f);
        click(main, R.id.list_new_file_layout);
        clickPopupRow(main.getString(R.string.quota));
        // Waits until the latest dialog is the quota one, recognised by its usedstr view.
        waitFor("the quota", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.usedstr) != null);
        Dialog quota = ShadowDialog.getLatestDialog();
        assertEquals("1.50MB", textOf(quota.findViewById(R.id.usedstr)));
        // The 10.00GB total comes from the server, not from the upload.
        assertEquals("10.00GB", textOf(quota.findViewById(R.id.quotastr)));
        assertEquals(main.getString(R.string.quota), textOf(quota.findViewById(R.id.document_quota_title_txtv)));
        // 1.5 MB used out of 10 GB still has to show as progress above zero.
        assertTrue(((ProgressBar) quota.findViewById(R.id.document_quota)).getProgress() > 0);
    }

    // ---------------------------------------------------------------- screen helpers

    private static ListView list(Activity activity) {
        // The rows live in the ListView inside the PullDownView, on the main screen as well as on
        // the collect and share screens.
        return ((PullDownView) activity.findViewById(R.id.document_pull_down_view)).getListView();
    }

    private static String textOf(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Taps the row's check box (it toggles and reports the click). */
    private static void check(ListView list, String name) {
        // The index from names is reused with getChildAt, which counts only laid-out children, so
        // this matches only while the list is scrolled to its top.
        int row = names(list).indexOf(name);
        assertTrue(name + " listed", row >= 0);
        ((CheckBox) list.getChildAt(row).findViewById(R.id.iv_file_choose)).performClick();
        // idle then lets the work queued by the tap run before the next step.
        idle();
    }

    /** Taps the row of the shown DialogUtil popup (menu or drop-down) whose text is given. */
    private static void clickPopupRow(String text) {
        // DialogUtil keeps the popup it last showed in this static field, and the quota test
        // dismisses it directly.
        PopupWindow popup = DialogUtil.mPopupWindow;
        assertNotNull("a popup is shown", popup);
        View row = find(popup.getContentView(), text);
        assertNotNull(text + " in the popup", row);
        ((View) row.getParent()).performClick();
        idle();
    }

    /**
     * Searches depth first and returns the first TextView with exactly this text that is itself
     * VISIBLE; the visibility of its ancestors is not checked.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.getVisibility() == View.VISIBLE) {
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

    /** The content of one of the Document tab's own pop-up menus. */
    private static View popupOf(String field) throws Exception {
        // The fragment is read from ActivityManagerUtil's registry under "DocumentFragment", and
        // its private popup field is read by reflection.
        DocumentFragment fragment = (DocumentFragment) ActivityManagerUtil.getObject("DocumentFragment");
        PopupWindow popup = popupOf(fragment, field, PopupWindow.class);
        assertTrue(field + " is shown", popup.isShowing());
        return popup.getContentView();
    }

    /**
     * getDeclaredField looks only at the owner's exact class, not its superclasses; a wrong type
     * makes the cast throw ClassCastException.
     */
    private static <T> T popupOf(Object owner, String field, Class<T> type) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return type.cast(f.get(owner));
    }

    private static String clipboard(Context context) {
        CharSequence text = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
        // An empty clipboard gives "", so the contains checks inside waitFor return false instead
        // of throwing.
        return text == null ? "" : text.toString();
    }

    // ---------------------------------------------------------------- server helpers

    /** Puts a file into the root of ws1 through the server's API; returns its id. */
    private String upload(String name, String content) throws Exception {
        // Uploads under the folder id root-ws1 with the name URL-encoded, and the content goes as
        // the raw body.
        String id = field(request("POST", "/workspace/ws1/file/id/root-ws1?file&name=" + enc(name), content), "id");
        // Keeps successive uploads a few milliseconds apart, so the time sort has a fixed order.
        Thread.sleep(5);
        return id;
    }

    private String folder(String name) throws Exception {
        // Creates the folder by path at the root of ws1 and returns the id the server gives it.
        return field(request("POST", "/workspace/ws1/file/path/?folder&name=" + enc(name), null), "id");
    }

    /** The names (with extension) in the root of ws1, as the server holds them. */
    private Set<String> rootNames() throws Exception {
        Set<String> names = new TreeSet<>();
        // Collects each quoted fullName value in the root listing, which holds both folders and
        // files.
        Matcher m = Pattern.compile("\"fullName\":\"([^\"]+)\"").matcher(request("GET", "/workspace/ws1/file/path/?children", null));
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    /**
     * Sends one call as the demo account and returns the body as UTF-8; a reply other than 200
     * fails the test, with the path as the message.
     */
    private String request(String method, String path, String body) {
        try {
            if (token == null) {
                // Emptied before the nested login call, which then goes out without an
                // Authorization header and does not recurse back into the login.
                token = "";
                token = field(request("POST", "/account/login", "{\"username\":\"demo\",\"password\":\"demo123\"}"), "access_token");
            }
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
            c.setRequestMethod(method);
            if (!token.isEmpty()) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                c.setDoOutput(true);
                // Picks the type from the body: "{…}" is JSON, "ids=…" is a form, and anything
                // else, such as file content, is octet-stream.
                c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json"
                        : body.contains("=") ? "application/x-www-form-urlencoded" : "application/octet-stream");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            assertEquals(path, 200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            // IOException is wrapped unchecked so that callers, lambdas among them, need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) throws Exception {
        // Form encoding, so a space becomes "+" and "资料" becomes its UTF-8 bytes in %XX form.
        return URLEncoder.encode(s, "UTF-8");
    }

    private static String field(String json, String name) {
        // The optional quote lets the pattern read both strings and numbers: "id":"abc" gives abc,
        // and "expireTime":0 gives 0. Only the first match is returned.
        Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]+)").matcher(json);
        assertTrue(json, m.find());
        return m.group(1);
    }

    private static int count(String text, String part) {
        int n = 0;
        // Each search starts one character after the last hit, so overlapping matches are also
        // counted; text without the part gives 0.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }
}
