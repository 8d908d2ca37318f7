/*
 * Robolectric tests of MainTabActivity's members tab and of MemberProfileActivity, against a
 * StubServer started per test with workspace ws1 marked paid. openMembersTab finds the 成员 tab by
 * its label, switches to it and waits until seven members have loaded. names reads
 * MemberAdapterCopy's data list, while summaryOf and openProfile look only through laid-out rows.
 * The first test checks the list order, the copy kept by UserDao and the pinyin search. The second
 * opens profiles by tapping rows and checks the intents that the call, mail and message actions
 * start.
 */
package com.gardevik.cp.activity;

import static com.gardevik.cp.activity.SpineTestSupport.click;
import static com.gardevik.cp.activity.SpineTestSupport.launchAndLogInDemo;
import static com.gardevik.cp.activity.SpineTestSupport.open;
import static com.gardevik.cp.activity.SpineTestSupport.text;
import static com.gardevik.cp.activity.SpineTestSupport.waitFor;
import static com.gardevik.cp.activity.SpineTestSupport.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.gardevik.cp.activity.member.MemberProfileActivity;
import com.gardevik.cp.activity.message.MsgCreateActivity;
import com.gardevik.cp.adapter.MemberAdapterCopy;
import com.gardevik.cp.bean.User;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.util.ActivityManagerUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cpserver.StubServer;
import cpserver.Subscriptions;

/** The members tab (list, local copy, search) and a member's profile. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {

    /**
     * Started in setUp and stopped in tearDown.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = SpineTestSupport.startServer();
        // paid for, so that the Document tab (shown first) leaves the side menu and tabs alone
        Subscriptions.markPaid(server, "ws1");
        // Both entries are removed before and after each test, so a test never starts with entries
        // that a previous test left under these names.
        ActivityManagerUtil.remove("MainTabActivity");
        ActivityManagerUtil.remove("UserDao");
    }

    @After
    public void tearDown() {
        SpineTestSupport.stopServer(server);
        ActivityManagerUtil.remove("MainTabActivity");
        ActivityManagerUtil.remove("UserDao");
    }

    @Test
    public void membersTabListsWorkspaceMembersKeepsThemAndFindsByPinyin() throws Exception {
        // The activity returned by the login is the one the helpers search for the tab host and
        // the member views.
        MainTabActivity main = launchAndLogInDemo();
        ListView list = openMembersTab(main);
        // The title bar shows the name of the current workspace.
        assertEquals("项目一", text(main, R.id.common_titlebarcenter_txtv));
        // sorted by the initials of the names, each row with its mobile number
        assertEquals(Arrays.asList("Alice Wang", "陈静", "李娜", "刘洋", "王强", "演示用户", "张伟"), names(list));
        // summaryOf searches only laid-out rows, so 李娜 must be among the rows first drawn.
        assertEquals("13800000102", summaryOf(list, "李娜"));
        // kept in the local database for the next start
        List<String> kept = new ArrayList<>();
        // The names are compared as a set, because the order the local database returns is not
        // asserted.
        for (User u : new UserDao(main).getUsers()) {
            kept.add(u.getName());
        }
        assertEquals(7, kept.size());
        assertTrue(kept.containsAll(Arrays.asList("李娜", "张伟", "演示用户")));

        EditText search = (EditText) main.findViewById(R.id.member_search_edt);
        // No key event is sent; the wait polls because the search fills the adapter from a Timer
        // thread.
        search.setText("lin");
        waitFor("the search result", () -> names(list).equals(Arrays.asList("李娜")));
        // by initials too
        search.setText("ZW");
        waitFor("the search result", () -> names(list).equals(Arrays.asList("张伟")));
        // Cancel clears the search, so the full list of seven is back.
        click(main, R.id.member_cancel_btn);
        assertEquals(7, names(list).size());
    }

    @Test
    public void profileShowsDetailsCallsMailsAndWrites() throws Exception {
        MainTabActivity main = launchAndLogInDemo();
        ListView list = openMembersTab(main);

        MemberProfileActivity profile = openProfile(main, list, "李娜");
        // The details arrive from the server after the profile opens, so the test waits on the job
        // field before reading the others.
        waitFor("the member details", () -> "施工员".equals(text(profile, R.id.tv_job)));
        assertEquals("工程部/土建组", text(profile, R.id.tv_department));
        assertEquals("13800000102", text(profile, R.id.tv_phone));
        assertEquals("lina@example.com", text(profile, R.id.tv_email));
        // someone else's profile without a signature: told so, nothing to add
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tv_no_signature).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.tv_add_signature).getVisibility());

        click(profile, R.id.layout_phone);
        Intent call = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000102", call.getDataString());
        click(profile, R.id.tv_email);
        // The mail tap starts a chooser, so the mail intent itself is read from the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList("lina@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        click(profile, R.id.layout_msg);
        // The message action starts MsgCreateActivity with 李娜 filled in as the receiver.
        Intent write = waitForStart(profile, MsgCreateActivity.class);
        MsgCreateActivity create = open(MsgCreateActivity.class, write);
        assertEquals("李娜", text(create, R.id.tv_receiver));

        // my own profile: no signature yet, so one can be added
        MemberProfileActivity mine = openProfile(main, list, "演示用户");
        waitFor("the member details", () -> "项目经理".equals(text(mine, R.id.tv_job)));
        // The space-manager layout is checked here on the demo account's own profile.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.layout_space_manager).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_add_signature).getVisibility());
    }

    /**
     * Switches to the 成员 tab, as a user taps it, and waits for the members to load. (Under
     * Robolectric the tab labels are children of the TabHost itself, in the order of the tabs.)
     */
    private static ListView openMembersTab(MainTabActivity main) {
        TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
        int index = -1;
        int tab = 0;
        // i counts every child of the host, but tab counts only children that carry a tab label.
        // For example, if child 0 has no label and 成员 is the third labelled child at i = 3, index
        // becomes 2.
        for (int i = 0; i < host.getChildCount(); i++) {
            TextView label = (TextView) host.getChildAt(i).findViewById(R.id.maintab_item_textv);
            if (label != null) {
                if ("成员".equals(label.getText().toString())) {
                    index = tab;
                }
                tab++;
            }
        }
        assertTrue("a 成员 tab", index >= 0);
        host.setCurrentTab(index);
        // The PullDownView exists only after the tab's content is built, so the null check must
        // pass before the list is read.
        waitFor("the members", () -> main.findViewById(R.id.member_PullDownView) != null
                && names(((PullDownView) main.findViewById(R.id.member_PullDownView)).getListView()).size() == 7);
        return ((PullDownView) main.findViewById(R.id.member_PullDownView)).getListView();
    }

    private static MemberProfileActivity openProfile(MainTabActivity main, ListView list, String name) {
        // scrolled to the row first
        list.setSelection(names(list).indexOf(name));
        SpineTestSupport.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.member_item_title);
            if (title != null && name.equals(title.getText().toString())) {
                // getPositionForView yields the adapter position including header rows, which is
                // what a real tap passes to the click listener.
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return open(MemberProfileActivity.class, waitForStart(main, MemberProfileActivity.class));
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * The names the list shows, in its order. The adapter's list is read once: the search's Timer
     * thread puts a new one in its place while the test reads.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // The ListView wraps the adapter in a HeaderViewListAdapter, and the member maps live in
        // the wrapped MemberAdapterCopy.
        MemberAdapterCopy adapter = (MemberAdapterCopy) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (Map<String, Object> item : adapter.dataList) {
            // The "title" entry of each map is the name a row shows.
            names.add(String.valueOf(item.get("title")));
        }
        return names;
    }

    private static String summaryOf(ListView list, String name) {
        // Only laid-out rows are searched, so the member must be visible when this is called.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.member_item_title);
            if (title != null && name.equals(title.getText().toString())) {
                return ((TextView) row.findViewById(R.id.member_item_summary)).getText().toString();
            }
        }
        throw new AssertionError("no row " + name);
    }
}
