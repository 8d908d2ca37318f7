/*
 * Checks the Dynamic tab of MainTabActivity against the stub server. An empty feed shows its hint,
 * a task drafted on the server appears as a feed row after a pull-down refresh, and a logged-out
 * main screen sends the user to LoginActivity. The static helpers find the tab's DynamicFragment
 * and read its rows through the list's adapter rather than through the children on screen.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.cp.Constants;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cpserver.StubServer;

/** The Dynamic tab (tab 0) shows the workspace's activity feed. */
@RunWith(RobolectricTestRunner.class)
public class DynamicTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        ActivityManagerUtil.remove("MainTabActivity");
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
    }

    /**
     * Searches the fragments held by the activity's support FragmentManager, and fails the test
     * when no DynamicFragment is among them.
     */
    static DynamicFragment dynamic(MainTabActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DynamicFragment) {
                return (DynamicFragment) f;
            }
        }
        throw new AssertionError("no Dynamic tab");
    }

    /** The summary of row i of the feed. */
    static String row(DynamicFragment f, int i) {
        ListView list = ((PullDownView) f.getView().findViewById(R.id.dynamic_PullDownView)).getListView();
        // Adapter positions count the header views first, so with one header row i = 0 is read at
        // position 1; passing null offers the adapter no recycled view to reuse.
        View v = list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
        return ((TextView) v.findViewById(R.id.dynamic_item_summary)).getText().toString();
    }

    static int rows(DynamicFragment f) {
        ListView list = ((PullDownView) f.getView().findViewById(R.id.dynamic_PullDownView)).getListView();
        // The adapter of a ListView with headers or footers counts those views too, so they are
        // subtracted: a count of 5 with one header and one footer gives 3 rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void feedShowsWhatWasDoneAndRefreshesOnPull() throws Exception {
        MainTabActivity main = launchAndLogInDemo();
        assertEquals(0, main.getCurrentTab());
        DynamicFragment f = dynamic(main);
        View empty = f.getView().findViewById(R.id.dynamic_empty_layout);
        // The hint is waited for rather than asserted at once, because it may show only after the
        // feed's first load; its text is read only after that.
        waitFor("the empty hint", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals("暂无动态", ((TextView) f.getView().findViewById(R.id.dynamic_empty_textv)).getText().toString());

        // The task is created on the server directly, so the feed entry comes from the server and
        // not from the app's own screens.
        new TaskTestSupport(server).draft("浇筑二层楼板", "normalTask");
        f.onRefresh(); // the pull-down
        // Exactly one row is expected, because the draft is the only activity in the feed; the
        // empty hint must then be gone.
        waitFor("the new entry", () -> rows(f) == 1);
        assertEquals("演示用户 创建了任务：浇筑二层楼板", row(f, 0));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void loggedOutAsksToLogIn() {
        // the main screen after log-out (e.g. reopened from the download notification)
        Constants.currentLoginState = false;
        Constants.setWorkspaceId("ws1");
        // The screen is opened directly, not through launchAndLogInDemo, so the logged-out state
        // set above still holds.
        MainTabActivity main = open(MainTabActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
        View login = main.findViewById(R.id.dynamic_login_btn);
        // The check is made on the login button's parent container, not on the button itself.
        assertEquals(View.VISIBLE, ((View) login.getParent()).getVisibility());
        click(main, R.id.dynamic_login_btn);
        waitForStart(main, LoginActivity.class);
    }
}
