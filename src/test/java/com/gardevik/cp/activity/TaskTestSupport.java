package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.idle;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.gardevik.cp.activity.task.TaskDetailActivity;
import com.gardevik.cp.bean.Bimp;
import com.gardevik.cp.util.ActivityController;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import cpserver.StubServer;

/** The task tests' steps: the stub server's task API (to set up tasks), the task tab, and the app's static state. */
final class TaskTestSupport {

    private final StubServer server;
    private String token;

    TaskTestSupport(StubServer server) {
        this.server = server;
    }

    /** The static state the task screens keep (a new process starts without it). */
    static void resetTaskScreens() {
        ActivityManagerUtil.remove("MainTabActivity");
        ActivityManagerUtil.remove("TaskTabActivity");
        ActivityManagerUtil.remove("TaskDetailsActivity");
        ActivityController.mActivityList.clear();
        OPENED.clear();
        Bimp.selectedPaths.clear();
        TaskDetailActivity.taskId = null;
        TaskDetailActivity.workspaceId = null;
        TaskDetailActivity.mCurrentStepId = null;
        TaskDetailActivity.mCurrentPhaseId = null;
        TaskDetailActivity.isAddUser = false;
        TaskDetailActivity.isAddAttach = false;
        TaskDetailActivity.isMsgTask = false;
        TaskDetailActivity.isDelTask = false;
        TaskDetailActivity.etTitle = null;
        TaskDetailActivity.tvWordLength = null;
        TaskDetailActivity.tvWordLengthOption = null;
        TaskDetailActivity.tvDesSure = null;
        TaskDetailActivity.tvDesCancel = null;
        TaskDetailActivity.layoutDesSure = null;
        com.gardevik.cp.view.TaskTabActivity.taskId = null;
    }

    // ---------------------------------------------------------------- the server's API (set-up and checks)

    JsonObject api(String method, String path, String body) throws Exception {
        if (token == null) {
            String login = request("POST", "/account/login", null, "{\"username\":\"demo\",\"password\":\"demo123\"}");
            token = JsonParser.parseString(login).getAsJsonObject().get("access_token").getAsString();
        }
        return JsonParser.parseString(request(method, path, token, body)).getAsJsonObject();
    }

    private String request(String method, String path, String auth, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        if (auth != null) {
            c.setRequestProperty("Authorization", "Bearer " + auth);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(method + " " + path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A draft of the type in ws1; returns its id. */
    String draft(String description, String flowId) throws Exception {
        String id = api("POST", "/coqui/v2016/ws1/task",
                "{\"originFlowId\":\"normalTask\",\"description\":\"" + description + "\",\"visibility\":1}")
                .getAsJsonObject("data").getAsJsonObject("task").get("id").getAsString();
        if (!"normalTask".equals(flowId)) {
            api("PUT", "/coqui/v2016/ws1/task/" + id, "{\"originFlowId\":\"" + flowId + "\"}");
        }
        return id;
    }

    /** Adds members to step n (1 = first) as executors (1) or copy users (2). */
    void stepUsers(String task, int step, int type, String... userIds) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (String id : userIds) {
            ids.append(ids.length() == 0 ? "" : ",").append('"').append(id).append('"');
        }
        api("POST", "/coqui/v2016/ws1/task/" + task + "/phase/" + task + "-s" + step + "/user",
                "{\"userIds\":[" + ids + "],\"userType\":" + type + "}");
    }

    void act(String task, String code) throws Exception {
        api("POST", "/coqui/v2016/ws1/task/" + task + "/action/" + code,
                "{\"map\":{\"taskId\":\"" + task + "\",\"option\":\"\"}}");
    }

    /** A published task of the type (its later steps done by demo unless given). */
    String running(String description, String flowId) throws Exception {
        String id = draft(description, flowId);
        JsonObject progress = progress(id);
        int steps = progress.getAsJsonArray("progressList").size() - 2;
        for (int i = 2; i <= steps; i++) {
            stepUsers(id, i, 1, "u1");
        }
        act(id, "actPublish");
        return id;
    }

    JsonObject taskInfo(String task) throws Exception {
        return api("GET", "/coqui/v2016/ws1/task/" + task + "?v=2", null).getAsJsonObject("data");
    }

    JsonObject progress(String task) throws Exception {
        return api("GET", "/coqui/v2016/ws1/task/" + task + "/progress?type=byPhase&isAll=false", null)
                .getAsJsonObject("data");
    }

    /** The names of the users of step n with the type (1 executor, 2 copy user). */
    List<String> stepUserNames(String task, int step, int type) throws Exception {
        List<String> names = new ArrayList<>();
        for (JsonElement e : progress(task).getAsJsonArray("progressList").get(step).getAsJsonObject()
                .getAsJsonArray("userList")) {
            if (e.getAsJsonObject().get("type").getAsInt() == type) {
                names.add(e.getAsJsonObject().get("userName").getAsString());
            }
        }
        return names;
    }

    /**
     * Waits until the app's requests have all been answered and handled: a screen often loads the
     * same list more than once as it opens, as a user would wait for the list to settle.
     */
    void settle() {
        int seen;
        do {
            seen = server.log().size();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        } while (seen != server.log().size());
    }

    // ---------------------------------------------------------------- screens

    /** Taps the bottom tab with this text (Robolectric keeps the tabs' indicators, not their views). */
    static void tab(MainTabActivity main, String text) {
        FragmentTabHost host = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        List<String> labels = new ArrayList<>();
        for (int i = 0; ; i++) {
            TabHost.TabSpec spec = shadowOf(host).getSpecByTag("tab" + i);
            if (spec == null) {
                break;
            }
            View indicator = shadowOf(spec).getIndicatorAsView();
            String label = ((TextView) indicator.findViewById(R.id.maintab_item_textv)).getText().toString();
            labels.add(label);
            if (text.equals(label)) {
                host.setCurrentTab(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no tab " + text + " in " + labels);
    }

    static ListView taskList(Activity main) {
        return ((PullDownView) main.findViewById(R.id.task_PullDownView)).getListView();
    }

    /** The descriptions the task list shows, in its order (its rows, scrolled out of sight included). */
    static List<String> descriptions(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.task_desc)).getText().toString());
        }
        return names;
    }

    /** Taps the row of the list that shows this text in the view id. */
    static void tapRow(ListView list, int id, String text) {
        waitFor("a row " + text, () -> rowPosition(list, id, text) >= 0);
        int pos = rowPosition(list, id, text);
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    private static int rowPosition(ListView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    private static final Map<Activity, org.robolectric.android.controller.ActivityController<?>> OPENED = new HashMap<>();

    /** Opens the screen (created, started, resumed), keeping it so that it can be destroyed later. */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        OPENED.put(c.get(), c);
        return c.get();
    }

    /** A finished screen goes away, as Android destroys it after finish(). */
    static void destroy(Activity activity) {
        org.robolectric.android.controller.ActivityController<?> c = OPENED.remove(activity);
        c.pause().stop().destroy();
        idle();
    }

    /** The started activity's intent, opened as that screen. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = SpineTestSupport.waitForStart(from, cls);
        return open(cls, parceled(intent));
    }

    /** The intent as the receiving screen gets it: Android hands extras over marshalled, as copies. */
    static Intent parceled(Intent intent) {
        Parcel p = Parcel.obtain();
        try {
            intent.writeToParcel(p, 0);
            p.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    /**
     * Hands the result of the screen started for result back to its caller, with the request code
     * it was started with (Robolectric's receiveResult tells two starts of one screen apart by the
     * intent only).
     */
    static void deliver(Activity caller, ShadowActivity.IntentForResult started, Activity callee) {
        Intent result = shadowOf(callee).getResultIntent();
        shadowOf(caller).callOnActivityResult(started.requestCode, shadowOf(callee).getResultCode(),
                result == null ? null : parceled(result));
        idle();
    }

    /** The screen the caller started for result, opened with its intent; the start is kept in started[0]. */
    static <T extends Activity> T openStarted(Activity caller, Class<T> cls, ShadowActivity.IntentForResult[] started) {
        waitFor(cls.getSimpleName(), () -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        started[0] = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started[0].intent.getComponent().getClassName());
        return open(cls, parceled(started[0].intent));
    }

    /** Taps a button of the dialog on top (DialogUtil.showCommonDialog's left / right). */
    static void dialogButton(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", d);
        d.findViewById(id).performClick();
        idle();
    }
}
