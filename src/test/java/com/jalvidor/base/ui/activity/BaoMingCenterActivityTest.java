package com.jalvidor.base.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvidor.base.R;
import com.jalvidor.base.common.entity.Classification;
import com.jalvidor.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.jalvidor.base.AppTestSupport.startServer;
import static com.jalvidor.base.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaoMingCenterActivityTest {

    private StandInServer server;
    /** The screen the centre is opened from. */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // Replaces training.enroll for every test: "wait" feeds the first tab and "aready" the
        // second, as the counts 3 and 1 in the tab titles show.
        server.store().getAsJsonObject("training").add("enroll", JsonParser.parseString(
                "{\"wait\": [{\"name\": \"Java 入门\"}, {\"name\": \"Java 进阶\"}, {\"name\": \"Python 入门\"}],"
                        + " \"aready\": [{\"name\": \"Go 实战\"}]}"));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private ActivityController<BaoMingCenterActivity> open() throws Exception {
        BaoMingCenterActivity.launch(home);
        ActivityController<BaoMingCenterActivity> controller = Robolectric.buildActivity(BaoMingCenterActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        BaoMingCenterActivity activity = controller.get();
        // Both titles matching means both loads finished; checking earlier would race the
        // requests.
        waitUntil(() -> tabs(activity).equals(Arrays.asList("待报名(3)", "已报名(1)")));
        return controller;
    }

    private static List<String> tabs(BaoMingCenterActivity activity) {
        // The indicator's first child holds one TextView per tab, in tab order, whose text
        // includes the item count, e.g. "待报名(3)".
        ViewGroup tabLayout = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_indicator)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            titles.add(((TextView) tabLayout.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** The names listed in tab {@code index}, after a layout pass at phone size. */
    private static List<String> listed(BaoMingCenterActivity activity, int index) {
        View root = activity.getWindow().getDecorView();
        // ListView creates row views only during layout, so the window is measured and laid out at
        // 720×1280 first; rows that fall beyond that height would not be counted.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // Fragments are taken by index, which here follows tab order: 0 is the first tab and 1 the
        // second.
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(index);
        ListView list = fragment.getView().findViewById(R.id.enroll_list);
        List<String> names = new ArrayList<>();
        // A hidden list counts as empty, so a failed load that shows the retry state reads as [].
        if (list.isShown()) {
            for (int i = 0; i < list.getChildCount(); i++) {
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.enroll_name)).getText().toString());
            }
        }
        return names;
    }

    private static String state(BaoMingCenterActivity activity, int index) {
        TextView state = activity.getSupportFragmentManager().getFragments().get(index).getView().findViewById(R.id.empty_state);
        // Gives "" while the empty-state view is hidden, so a caller can poll for its text.
        return state.isShown() ? state.getText().toString() : "";
    }

    @Test
    public void openShowsBothTabsWithServerCountsAndItems() throws Exception {
        BaoMingCenterActivity activity = open().get();

        assertEquals("报名中心", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(Arrays.asList("Java 入门", "Java 进阶", "Python 入门"), listed(activity, 0));
        assertEquals(Arrays.asList("Go 实战"), listed(activity, 1));
    }

    @Test
    public void recreatedCentreShowsBothTabsAndSearches() throws Exception {
        // recreate rebuilds the activity and its fragments; the new instance must load both tabs
        // again, and its search must still reach the first tab.
        BaoMingCenterActivity activity = open().recreate().get();
        waitUntil(() -> tabs(activity).equals(Arrays.asList("待报名(3)", "已报名(1)")));
        assertEquals(Arrays.asList("Go 实战"), listed(activity, 1));

        EditText search = activity.findViewById(R.id.search_edittext);
        search.setText("Python");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> tabs(activity).get(0).equals("待报名(1)"));
        assertEquals(Arrays.asList("Python 入门"), listed(activity, 0));
    }

    @Test
    public void searchFiltersFirstTabAndClearListsAllAgain() throws Exception {
        BaoMingCenterActivity activity = open().get();
        EditText search = activity.findViewById(R.id.search_edittext);
        View clear = activity.findViewById(R.id.imgDeleteEdit);
        // The clear button is INVISIBLE while the field is empty and shows as soon as text is set,
        // before any search.
        assertEquals(View.INVISIBLE, clear.getVisibility());

        search.setText("Java");
        assertTrue(clear.isShown());
        // IME_ACTION_DONE submits the search; the Enter key below does the same.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Only the first tab is filtered: "Java" matches two of its three names.
        waitUntil(() -> tabs(activity).get(0).equals("待报名(2)"));
        assertEquals(Arrays.asList("Java 入门", "Java 进阶"), listed(activity, 0));

        search.setText("Python");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil(() -> tabs(activity).get(0).equals("待报名(1)"));
        assertEquals(Arrays.asList("Python 入门"), listed(activity, 0));

        // Clearing empties the field, hides the button and reloads the full first tab without a
        // submit.
        clear.performClick();
        assertEquals("", search.getText().toString());
        assertEquals(View.INVISIBLE, clear.getVisibility());
        waitUntil(() -> tabs(activity).get(0).equals("待报名(3)"));
        assertEquals(Arrays.asList("Java 入门", "Java 进阶", "Python 入门"), listed(activity, 0));

        // an empty keyword from the keyboard lists all as well
        search.setText("Go");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // "Go" matches nothing in the first tab, so its count drops to 0, while "Go 实战" in the
        // second tab is untouched.
        waitUntil(() -> tabs(activity).get(0).equals("待报名(0)"));
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> tabs(activity).get(0).equals("待报名(3)"));
        // Searching never changed the second tab's count.
        assertEquals("已报名(1)", tabs(activity).get(1));
    }

    /** The phone's input method is active while the keyboard shows (Robolectric's never is). */
    @Implements(InputMethodManager.class)
    public static class ShadowActiveInputMethodManager extends ShadowInputMethodManager {
        @Implementation
        protected boolean isActive() {
            // Ties isActive to isSoftInputVisible, so it is true only between showSoftInput and a
            // hide, and the screen's keyboard handling sees the state the test asserts.
            return isSoftInputVisible();
        }
    }

    @Test
    @Config(shadows = ShadowActiveInputMethodManager.class)
    public void secondTabHidesSearchBarAndKeyboard() throws Exception {
        BaoMingCenterActivity activity = open().get();
        EditText search = activity.findViewById(R.id.search_edittext);
        // the user taps the field: it has the focus and the keyboard shows
        search.requestFocus();
        // Both are set so the field is the focused view whichever way the screen asks for it.
        shadowOf(activity).setCurrentFocus(search);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(search, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        ViewGroup tabLayout = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_indicator)).getChildAt(0);

        // Switching to the second tab hides the search bar and the keyboard; back on the first
        // tab, the bar returns.
        tabLayout.getChildAt(1).performClick();
        assertFalse(activity.findViewById(R.id.rl_search).isShown());
        assertFalse(shadowOf(imm).isSoftInputVisible());

        tabLayout.getChildAt(0).performClick();
        assertTrue(activity.findViewById(R.id.rl_search).isShown());
    }

    @Test
    public void failedListKeepsTabCountAndShowsRetry() throws Exception {
        BaoMingCenterActivity activity = open().get();
        JsonObject lists = server.store().getAsJsonObject("training").getAsJsonObject("enroll");
        // Renaming "wait" to "saved" removes the first tab's list from the server, so the next
        // search fails.
        lists.add("saved", lists.remove("wait"));

        EditText search = activity.findViewById(R.id.search_edittext);
        search.setText("Java");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> state(activity, 0).equals("加载失败，点击重试"));
        // A failed search keeps the last good count in the title and hides the list.
        assertEquals("待报名(3)", tabs(activity).get(0));
        assertEquals(Arrays.asList(), listed(activity, 0));

        lists.add("wait", lists.remove("saved"));
        // Tapping the retry state reloads with the keyword still in the field, giving the two Java
        // entries once "wait" is back.
        activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.empty_state).performClick();
        waitUntil(() -> tabs(activity).get(0).equals("待报名(2)"));
        assertEquals(Arrays.asList("Java 入门", "Java 进阶"), listed(activity, 0));
    }

    @Test
    public void launchFormsCarryClassificationAndReuseRunningScreen() throws Exception {
        Classification classification = new Classification();
        // The three-argument launch puts the classification in as a Serializable extra, together
        // with the first-level flag.
        BaoMingCenterActivity.launch(home, classification, true);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(BaoMingCenterActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getSerializableExtra(BaoMingCenterActivity.CLASSIFICATION) instanceof Classification);
        assertTrue(intent.getBooleanExtra(BaoMingCenterActivity.IS_FIRST_LEVEL, false));
        ActivityController<BaoMingCenterActivity> controller = Robolectric.buildActivity(BaoMingCenterActivity.class, intent).setup();
        BaoMingCenterActivity running = controller.get();
        waitUntil(() -> tabs(running).equals(Arrays.asList("待报名(3)", "已报名(1)")));

        BaoMingCenterActivity.launch_top_one(home, classification, false);
        Intent top = shadowOf(home).getNextStartedActivity();
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masking checks that both CLEAR_TOP and SINGLE_TOP are set while allowing other flags.
        assertEquals(flags, top.getFlags() & flags);
        // A default of true makes this assert prove an explicit false rather than a missing extra.
        assertFalse(top.getBooleanExtra(BaoMingCenterActivity.IS_FIRST_LEVEL, true));
        // newIntent hands the intent to the running instance, which must stay open and keep its
        // full first-tab list.
        controller.newIntent(top);
        assertFalse(running.isFinishing());
        assertEquals(Arrays.asList("Java 入门", "Java 进阶", "Python 入门"), listed(running, 0));
    }
}
