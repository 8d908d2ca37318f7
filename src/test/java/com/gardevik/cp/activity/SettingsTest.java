/*
 * Robolectric tests for the screens reached from the main screen's side menu, run against a
 * StubServer. The cpserver helpers SettingsState and Subscriptions seed the server's state and
 * read back what the app sent. Each test logs in the demo user, then uses openSettings and the
 * SpineTestSupport helpers to tap views by id. It follows started activities with waitForStart and
 * open, and reads dialogs through dialogText and toasts through ShadowToast. Static fields of
 * SystemSetActivity and Constants outlive a test in the same process, so resetSettings runs both
 * before and after each test. Answers from the server come asynchronously and are awaited with
 * waitFor.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.idle;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogIn;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.latestDialog;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.openMain;
import static com.gardevik.cp.activity.SpineTestSupport.resetApp;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.type;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.activity.document.SimpleWebViewActivity;
import com.gardevik.cp.service.DownloadApkService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.UmengPushIntentService;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.SharedPrefUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.DownloadImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;


import cpserver.SettingsState;
import cpserver.StubServer;
import cpserver.Subscriptions;

/** Settings, profile, feedback, update, log out and push, reached from the main screen's side menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A fresh stub per test, stopped in tearDown.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // Also run before each test, since the static fields may have been left changed by tests
        // run earlier in the same process.
        resetSettings();
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        resetSettings();
        ActivityManagerUtil.remove("MainTabActivity");
    }

    /** The settings screens' static state, as a new process has it. */
    private static void resetSettings() {
        SystemSetActivity.refresh = true;
        SystemSetActivity.checkedUpdate = false;
        Constants.CHECK_UPDATE = false;
        Constants.NEWESTVERSION = true;
        Constants.NEWEST_VERSION = "0.0";
        Constants.updateUrl = "https://yun.vendor.example/client/mobile/GCP.apk";
        // Clears the app's toast throttle, so the first toast of the next test is shown and not
        // dropped.
        DialogUtil.cancelToast();
    }

    /** The Wi-Fi-only switch (the Document tab honours it), clearing the cache, the agreement and privacy pages. */
    @Test
    public void wifiOnlySwitchClearCacheAndLegalPages() throws Exception {
        // Marks the demo user's workspace ws1 as paid on the stub before logging in. After login
        // the app opens ws1, as the log-out test shows.
        Subscriptions.markPaid(server, "ws1");
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        SystemSetActivity settings = openSettings(main);
        Context app = RuntimeEnvironment.getApplication();
        // No value is stored for user "demo" before the first tap; that tap stores true.
        assertNull(SharedPrefUtil.getState(app, Boolean.class, "demo", "wifiOnly"));
        click(settings, R.id.onself_setting_wifi);
        assertEquals(true, SharedPrefUtil.getState(app, Boolean.class, "demo", "wifiOnly"));
        // The switch shows its state through its background drawable, which Robolectric records by
        // resource id.
        assertEquals(R.drawable.icon_sw_on,
                shadowOf(settings.findViewById(R.id.onself_setting_wifi).getBackground()).getCreatedFromResId());
        // back on the Document tab, on mobile data, an upload asks first
        click(settings, R.id.common_titlebarleft_btn);
        // The title bar's left button finishes the settings screen, which returns the user to the
        // main screen.
        assertTrue(settings.isFinishing());
        waitFor("the Document tab", () -> main.findViewById(R.id.upload_file_layout) != null);
        click(main, R.id.upload_file_layout);
        assertEquals("非WiFi环境下将消耗您的流量，是否继续？", dialogText(latestDialog(), R.id.commondialog_msg_txtv1));
        // the screen opened again shows the switch on, and one tap turns it off
        settings = openSettings(main);
        click(settings, R.id.onself_setting_wifi);
        assertEquals(false, SharedPrefUtil.getState(app, Boolean.class, "demo", "wifiOnly"));

        // A 4096-byte file in the image cache, so the clear-cache dialog has a nonzero size to
        // report.
        File cached = new File(FileCache.getCacheDir("image"), "cached.png");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[4096]);
        // Sums the lengths of all files under the whole cache directory, the same total the dialog
        // reports.
        long size = Files.walk(new File(FileCache.getCacheDir(null)).toPath()).mapToLong(p -> p.toFile().isFile() ? p.toFile().length() : 0).sum();
        click(settings, R.id.setting_clearcache_layout);
        // With only the 4096-byte file cached, the text becomes "缓存共 4.0K，确定清除吗？", because (float)
        // 4096 / 1024 prints as 4.0.
        Dialog ask = latestDialog();
        // the size is not rounded down to whole K or M
        assertEquals("缓存共 " + (size > 1024 * 1024 ? (float) size / 1024 / 1024 + "M" : (float) size / 1024 + "K") + "，确定清除吗？",
                dialogText(ask, R.id.commondialog_msg_txtv1));
        DialogUtil.cancelToast(); // the app drops a toast that comes within 2 s of the last one
        // The right button confirms the clear; the toast that follows starts with the amount
        // cleared.
        ask.findViewById(R.id.commondialog_right_btn).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已清除缓存 "));
        assertFalse(cached.exists());
        // nothing left: said so
        click(settings, R.id.setting_clearcache_layout);
        // An empty cache shows a different dialog, whose message sits in a different view id.
        assertEquals("暂无缓存", dialogText(latestDialog(), R.id.dialog_msg_txtv));

        click(settings, R.id.ll_agrement);
        // waitForStart returns the intent that settings started, and open builds the activity from
        // that intent.
        SimpleWebViewActivity page = open(SimpleWebViewActivity.class, waitForStart(settings, SimpleWebViewActivity.class));
        assertEquals("用户协议", text(page, R.id.common_titlebarcenter_txtv));
        // Robolectric's WebView loads nothing, so the test takes the last URL handed to it and
        // fetches the page itself through body.
        String url = shadowOf((WebView) page.findViewById(R.id.simple_webview)).getLastLoadedUrl();
        assertTrue(body(url).contains("注册即表示您同意本协议"));
        click(settings, R.id.ll_privacy);
        page = open(SimpleWebViewActivity.class, waitForStart(settings, SimpleWebViewActivity.class));
        assertEquals("隐私条款", text(page, R.id.common_titlebarcenter_txtv));
        url = shadowOf((WebView) page.findViewById(R.id.simple_webview)).getLastLoadedUrl();
        assertTrue(body(url).contains("不会出售给任何第三方"));
    }

    /** My profile: name (an empty one refused), sex, birthday and portrait. */
    @Test
    public void profileNameSexBirthdayAndPortrait() throws Exception {
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        SystemSetActivity settings = openSettings(main);
        // The settings screen shows the profile name held on the server for the logged-in user.
        assertEquals("演示用户", text(settings, R.id.oneself_setting_username));
        click(settings, R.id.self_information_layout);
        SelfInformationActivity self = open(SelfInformationActivity.class,
                waitForStart(settings, SelfInformationActivity.class));
        assertEquals("个人信息", text(self, R.id.common_titlebarcenter_txtv));

        click(self, R.id.oneself_information_name_layout);
        Dialog rename = latestDialog();
        EditText name = (EditText) rename.findViewById(R.id.filerenamedialog_editetext);
        // The rename dialog opens filled with the current name.
        assertEquals("演示用户", name.getText().toString());
        name.setText("");
        rename.findViewById(R.id.filerenamedialog_right_btn).performClick();
        // The empty name is refused locally with a toast. The next tap opens a new dialog, fetched
        // again with latestDialog.
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
        click(self, R.id.oneself_information_name_layout);
        rename = latestDialog();
        ((EditText) rename.findViewById(R.id.filerenamedialog_editetext)).setText("王工");
        rename.findViewById(R.id.filerenamedialog_right_btn).performClick();
        // Waits for both the server copy and the screen. SettingsState.profile returns the name at
        // index 0, the sex at 1 and the birthday at 2.
        waitFor("the new name", () -> "王工".equals(SettingsState.profile(server, "demo")[0])
                && "王工".equals(text(self, R.id.oneself_setting_information_name)));
        // The main screen's side menu shows the new name as well.
        assertEquals("王工", text(main, R.id.slidingmenu_name_txtv));

        assertEquals("男", text(self, R.id.oneself_setting_information_vocation));
        click(self, R.id.oneself_information_vocation_layout);
        Dialog sex = latestDialog();
        sex.findViewById(R.id.rtb_woman).performClick();
        sex.findViewById(R.id.oneself_changesex_confirm).performClick();
        waitFor("the new sex", () -> "女".equals(text(self, R.id.oneself_setting_information_vocation)));
        // The server stores the sex as "f", while the screen shows 女.
        assertEquals("f", SettingsState.profile(server, "demo")[1]);

        click(self, R.id.oneself_information_company_layout);
        // The date set next uses DatePicker's zero-based month, so updateDate(1990, 2, 7) means 7
        // March. The screen shows it as "1990-3-7", without zero padding.
        Dialog date = latestDialog();
        ((DatePicker) date.findViewById(R.id.taskdate_datepicker)).updateDate(1990, 2, 7);
        DialogUtil.cancelToast(); // the toast before has gone (a toast shows 2 s and none shows meanwhile)
        // Clears the recorded toasts, so the waitFor below can only see the toast that the
        // birthday change raises.
        ShadowToast.reset();
        date.findViewById(R.id.taskdate_ok_btn).performClick();
        // The screen shows the date at once; the server's answer and its toast come later.
        assertEquals("1990-3-7", text(self, R.id.oneself_setting_information_company));
        waitFor("the answer", () -> "个人信息修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1990-3-7", SettingsState.profile(server, "demo")[2]);

        // a new portrait from the camera
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registers AttachListTest.MediaScanner as the MediaStore provider. The camera's output
        // Uri and the gallery's "scan_file" call then resolve to real files.
        Robolectric.setupContentProvider(AttachListTest.MediaScanner.class, MediaStore.AUTHORITY);
        click(self, R.id.oneself_information_icon);
        latestDialog().findViewById(R.id.onself_photo).performClick();
        // The photo choice starts an image capture, whose EXTRA_OUTPUT Uri tells the camera where
        // to write.
        Intent camera = shadowOf(self).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app writes the photo where it was asked to (the system gave it the media entry of the file)
        AttachListTest.jpeg(AttachListTest.MediaScanner.fileOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        DialogUtil.cancelToast();
        // The result carries no data, because the photo already sits at the EXTRA_OUTPUT location.
        shadowOf(self).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor("the answer", () -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()));
        byte[] icon = Files.readAllBytes(new File(SelfInformationActivity.iconPath).toPath());
        // The portrait the app saved at SelfInformationActivity.iconPath must match, byte for
        // byte, what the server received.
        assertArrayEquals(icon, SettingsState.portrait(server, "demo"));

        // from the gallery, each pick the media store's entry of a file: a text file is refused, a picture uploaded
        File picture = AttachListTest.jpeg(new File(Environment.getExternalStorageDirectory(), "Download/site.jpg"));
        File notes = new File(picture.getParentFile(), "notes.txt");
        Files.write(notes.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        // The text file goes first and must be refused; then the picture is uploaded. Each round
        // reopens the portrait dialog and picks from the gallery.
        for (File picked : new File[] {notes, picture}) {
            click(self, R.id.oneself_information_icon);
            latestDialog().findViewById(R.id.onself_fromgarrary).performClick();
            DialogUtil.cancelToast();
            ShadowToast.reset();
            // The picked Uri comes from the provider's "scan_file" call, as the parcelable under
            // EXTRA_STREAM, just as a gallery returns a media entry.
            shadowOf(self).receiveResult(shadowOf(self).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData((Uri) self
                    .getContentResolver().call(MediaStore.AUTHORITY, "scan_file", picked.getPath(), null).getParcelable(Intent.EXTRA_STREAM)));
            // Any toast will do, since the reset above leaves only the one that this pick raises.
            waitFor("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(picked == notes ? "不支持该图片格式，请选择 jpg、png、bmp 或 gif 图片" : "头像修改成功", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Feedback (too short refused, then sent) and the About page. */
    @Test
    public void feedbackIsSentAndAboutShowsTheVersion() {
        SystemSetActivity settings = openSettings(launchAndLogInDemo());
        click(settings, R.id.setting_response_layout);
        SelfInformationActivity feedback = open(SelfInformationActivity.class,
                waitForStart(settings, SelfInformationActivity.class));
        assertEquals("意见反馈", text(feedback, R.id.common_titlebarcenter_txtv));

        // One character is under the three-character minimum, so sending is refused with a toast.
        type(feedback, R.id.setting_suggestion_et, "好");
        click(feedback, R.id.common_titlebarright_btn);
        assertEquals("反馈内容不能少于3个字", ShadowToast.getTextOfLatestToast());
        String content = "希望文档列表能按大小排序";
        type(feedback, R.id.setting_suggestion_et, content);
        // The counter shows the length out of 100; the 12 characters of content give "12/100".
        assertEquals(content.length() + "/100", text(feedback, R.id.oneself_characters));
        type(feedback, R.id.setting_suggestion_email, "13800000000");
        DialogUtil.cancelToast(); // the toast before has gone (a toast shows 2 s and none shows meanwhile)
        click(feedback, R.id.common_titlebarright_btn);
        // The feedback screen closes only after the server accepts the feedback.
        waitFor("the screen to close", feedback::isFinishing);
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        List<String[]> held = SettingsState.feedbacks(server);
        assertEquals(1, held.size());
        // The server holds the content, the contact given, and the current user's id, in that
        // order.
        assertArrayEquals(new String[]{content, "13800000000", Constants.currentUserId}, held.get(0));

        click(settings, R.id.setting_about_layout);
        SelfInformationActivity about = open(SelfInformationActivity.class,
                waitForStart(settings, SelfInformationActivity.class));
        assertEquals("关于", text(about, R.id.common_titlebarcenter_txtv));
        assertEquals("版本 V1.0", text(about, R.id.oneself_about_verison));
    }

    /** No newer version: said so; a newer one: its package is downloaded with progress and handed to the installer. */
    @Test
    public void updateCheckSaysCurrentThenDownloadsNewerPackage() throws Exception {
        SystemSetActivity settings = openSettings(launchAndLogInDemo());
        // The settings screen writes the version as "V 1.0", with a space; the update dialog
        // writes "V1.1", without one.
        assertEquals("V 1.0", text(settings, R.id.onself_setting_receintversion));
        // the screen checks once by itself when it opens
        waitFor("the screen's own check", () -> SystemSetActivity.checkedUpdate);
        click(settings, R.id.setting_checkupdate_layout);
        waitFor("the answer", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // From now on the stub reports version 1.1 with these release notes.
        SettingsState.publishVersion(server, "1.1", "修复若干问题");
        click(settings, R.id.setting_checkupdate_layout);
        waitFor("the update dialog", () -> "发现新版本 V1.1".equals(dialogText(latestDialog(), R.id.commondialog_msg_txtv1)));
        Dialog ask = latestDialog();
        assertEquals("修复若干问题", dialogText(ask, R.id.commondialog_msg_txtv2));
        // The version label on the screen now shows the newer version that was found.
        assertEquals("V 1.1", text(settings, R.id.onself_setting_receintversion));
        // The right button accepts the update.
        ask.findViewById(R.id.commondialog_right_btn).performClick();
        // the system asks to allow installing, and the user allows it
        Intent allow = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        shadowOf(settings).receiveResult(allow, Activity.RESULT_OK, null);

        // Only after the install permission is granted does the screen start DownloadApkService.
        Intent service = shadowOf(settings).getNextStartedService();
        assertEquals(DownloadApkService.class.getName(), service.getComponent().getClassName());
        Dialog progress = latestDialog();
        assertTrue(progress.findViewById(R.id.downloaddialog_process) instanceof DownloadImageView);
        // Robolectric does not run services that are merely started, so the test builds the
        // service from the captured intent and runs it.
        Robolectric.buildService(DownloadApkService.class, service).create().startCommand(0, 1);
        waitFor("the installer", () -> shadowOf(settings).peekNextStartedActivity() != null);
        // The progress dialog is closed by the time the installer starts.
        assertFalse(progress.isShowing());
        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        byte[] pkg = SettingsState.packageBytes(server);
        // The package is saved as GCP.apk in the download cache and must equal the bytes the stub
        // served.
        assertArrayEquals(pkg, Files.readAllBytes(new File(FileCache.getCacheDir("download"), "GCP.apk").toPath()));
        // the progress went up to the whole package
        Intent last = null;
        // Keeps the last progress broadcast. If none was sent, last stays null and the test errors
        // at the assertion below.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.gardevik.mp.AppFragment.Progress".equals(i.getAction())) {
                last = i;
            }
        }
        assertEquals(pkg.length, last.getIntExtra("position", 0));
        assertEquals(pkg.length, last.getIntExtra("totalSize", 0));
    }

    /** Log out (asked first): the saved login and workspace are gone, a new start asks to log in, and it works. */
    @Test
    public void logOutClearsTheSavedLoginAndLoggingInAgainWorks() {
        MainTabActivity main = launchAndLogInDemo();
        TaskTestSupport.tab(main, "文档"); // the main screen opens on 动态
        SystemSetActivity settings = openSettings(main);
        click(settings, R.id.logout_btn);
        Dialog ask = latestDialog();
        assertEquals("确定要退出登录吗？", dialogText(ask, R.id.commondialog_msg_txtv1));
        // The left button cancels: the user stays logged in and the screen stays open.
        ask.findViewById(R.id.commondialog_left_btn).performClick();
        assertTrue(Constants.currentLoginState);
        assertFalse(settings.isFinishing());

        click(settings, R.id.logout_btn);
        latestDialog().findViewById(R.id.commondialog_right_btn).performClick();
        waitForStart(settings, LoginActivity.class);
        assertTrue(settings.isFinishing());
        // Logging out finishes the main screen as well as settings.
        assertTrue(main.isFinishing());
        Context app = RuntimeEnvironment.getApplication();
        // loginTime is stored without a user key and is removed. The demo user's workspace id and
        // name remain stored, but as empty strings.
        assertNull(SharedPrefUtil.getState(app, String.class, null, "loginTime"));
        assertEquals("", SharedPrefUtil.getState(app, String.class, "demo", "workspaceId"));
        assertEquals("", SharedPrefUtil.getState(app, String.class, "demo", "workspaceName"));

        // a new start of the app asks to log in (launchAndLogIn passes the log-in-or-register screen), and logging in works
        resetApp();
        MainTabActivity again = openMain(launchAndLogIn("demo", "demo123"), "演示用户");
        assertEquals("项目一", text(again, R.id.common_titlebarcenter_txtv));
        // After logging in again, the app opens ws1, whose name 项目一 shows in the title.
        assertEquals("ws1", SharedPrefUtil.getState(app, String.class, "demo", "workspaceId"));
    }

    /** A push received while the app runs shows its dialog over the main screen, also from the SDK's worker thread; types 7 and 8 don't. */
    @Test
    public void pushMessageShowsItsDialogOverTheMainScreen() throws Exception {
        MainTabActivity main = launchAndLogInDemo();
        // A push of type 1 shows a dialog whose two lines are the message's title and text.
        deliverPush(main, "{\"msg_id\":\"m1\",\"display_type\":\"custom\",\"body\":{\"title\":\"任务提醒\","
                + "\"text\":\"您有一条新任务：检查三层管线\",\"extra\":{\"type\":1}}}");
        Dialog shown = latestDialog();
        assertTrue(shown.isShowing());
        assertEquals("任务提醒", dialogText(shown, R.id.commondialog_msg_txtv1));
        assertEquals("您有一条新任务：检查三层管线", dialogText(shown, R.id.commondialog_msg_txtv2));

        deliverPush(main, "{\"msg_id\":\"m2\",\"display_type\":\"custom\",\"body\":{\"title\":\"消息\","
                + "\"text\":\"不弹出\",\"extra\":{\"type\":7}}}");
        deliverPush(main, "{\"msg_id\":\"m3\",\"display_type\":\"custom\",\"body\":{\"title\":\"消息\","
                + "\"text\":\"不弹出\",\"extra\":{\"type\":8}}}");
        // assertSame proves that types 7 and 8 created no dialog; the type 1 dialog is still the
        // latest.
        assertSame(shown, ShadowDialog.getLatestDialog());

        // as the push SDK hands a message over: on its own worker thread
        Intent push = new Intent(main, UmengPushIntentService.class).putExtra("body", "{\"msg_id\":\"m4\","
                + "\"display_type\":\"custom\",\"body\":{\"title\":\"会议通知\",\"text\":\"周五例会\",\"extra\":{\"type\":2}}}");
        // The service is created on the test thread, but onStartCommand runs on another thread, as
        // the SDK calls it.
        UmengPushIntentService service = Robolectric.buildService(UmengPushIntentService.class, push).create().get();
        Thread worker = new Thread(() -> service.onStartCommand(push, 0, 1));
        worker.start();
        worker.join();
        // join waits for the worker to finish; idle then runs whatever it posted to the main
        // looper, and only then is the dialog checked.
        idle();
        assertEquals("会议通知", dialogText(latestDialog(), R.id.commondialog_msg_txtv1));
    }

    // ---------------------------------------------------------------- helpers

    /** The side menu's settings entry, as a user taps it on the main screen. */
    private static SystemSetActivity openSettings(MainTabActivity main) {
        // The settings entry lives in the main screen's side menu.
        click(main, R.id.slidingmenu_setting_txtv);
        return open(SystemSetActivity.class, waitForStart(main, SystemSetActivity.class));
    }

    /** A push message as the push SDK hands it to the app's service: a start with the message JSON in "body". */
    private static void deliverPush(Context context, String message) {
        Intent push = new Intent(context, UmengPushIntentService.class).putExtra("body", message);
        Robolectric.buildService(UmengPushIntentService.class, push).create().startCommand(0, 1);
        // Runs the work the service posted, so the dialog exists when the caller checks it.
        idle();
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null when the dialog has no view with that id. This lets waitFor poll
        // latestDialog while another kind of dialog is still the latest.
        return view == null ? null : view.getText().toString();
    }

    private static String body(String url) throws Exception {
        // Reads the whole page at the URL and decodes it as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
