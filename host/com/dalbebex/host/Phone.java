/*
 * Drives the app from a terminal under Robolectric. main runs the one JUnit test, which starts
 * StubServer, sets the location providers from the gps property and launches the launcher screen.
 * A loop then repeats three steps: settle runs queued work and follows screens started or
 * finished, show prints the top screen's views, menu, dialog and new toast, and command acts on
 * one typed line. A deque of ActivityControllers mirrors the back stack; its head is the screen
 * show prints and command acts on. Once mGps is set, every settle round sends it again as a fresh
 * fix.
 */
package com.dalbebex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.internal.view.menu.MenuBuilder;
import com.dalbebex.app.bovp.ui.LauncherActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The start: plays the phone around the app under Robolectric. It starts the stand-in server,
 * gives the device the location of -Dgps=LAT,LNG when the app asks (none: location off), launches
 * LauncherActivity as the launcher does, and then shows each screen and reads commands from
 * standard input (type "help").
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    /**
     * Runs this class's test through JUnitCore and prints the trace of each failure; the exit code
     * is 0 only when the run succeeded.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Robolectric leaves its main thread running, so the JVM is ended here
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Back stack of the screens this class built: start pushes, settle pops finished ones, and the
     * head is always the visible screen.
     */
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<ActivityController<? extends Activity>>();
    /**
     * Latitude then longitude parsed from -Dgps; it stays null when the property is empty, and
     * then settle sends no fixes.
     */
    private double[] mGps;
    /**
     * Toast text seen by the previous show, so each toast is printed once rather than at every
     * prompt.
     */
    private CharSequence mLastToast;

    @Test
    public void run() throws Exception {
        // The server starts before the launcher so the first screen's requests find it, and the
        // providers are set before any activity is built so what it queries during setup already
        // sees them.
        StubServer.start();
        String gps = System.getProperty("gps", "");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is always off, so GPS is the only source of a location, and GPS is
        // enabled only when the property was given.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, !gps.isEmpty());
        if (!gps.isEmpty()) {
            // For example "-Dgps=40.7, -74.0" splits into "40.7" and " -74.0", which trim and
            // parse to 40.7 and -74.0; a value with no comma throws here and fails the test.
            String[] parts = gps.split(",");
            mGps = new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
            // A last known fix is stored so a screen that asks for it before any update still gets
            // one.
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location());
        }
        // The intent matches what the launcher sends, and start builds the screen and pushes its
        // controller.
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Each round settles, prints and then reads one line; end of input (readLine gives null)
        // or "quit" returns normally, so main exits with 0.
        while (true) {
            settle();
            show();
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            if (line == null || line.trim().equals("quit")) {
                return;
            }
            // A failing command is printed after "!" and the loop goes on, so one bad command does
            // not end the session.
            try {
                command(line.trim());
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
    }

    /**
     * Needs mGps set; each call stamps the current time, so every fix is newer than the one before
     * it.
     */
    private Location location() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(mGps[0]);
        location.setLongitude(mGps[1]);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Assumes the stack is not empty, which settle keeps true by exiting the JVM once the last
     * screen is gone.
     */
    private Activity top() {
        return mStack.peek().get();
    }

    /** Lets the app's queued and background work run, then follows the screens it started or finished. */
    private void settle() throws Exception {
        // Runs rounds until 40 pass in a row with no screen change, because a start or a finish
        // sets i back to 0. So at least about 4 s of main-looper time (40 × 100 ms) and 1 s of
        // real sleep (40 × 25 ms) pass after the last change.
        for (int i = 0; i < 40; i++) {
            if (mGps != null) {
                LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
                shadowOf(lm).simulateLocation(location());
            }
            // idleFor runs due main-thread tasks and moves the clock forward, while the real sleep
            // lets background threads such as server replies post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
            // Starts made through the top activity are checked first, then starts made through the
            // application context; only one start is followed per round.
            Intent next = shadowOf(top()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null) {
                start(next);
                i = 0;
            }
            // Finishing screens are destroyed from the top down, and the one beneath is restarted
            // and resumed as it comes back into view. When none is left the whole JVM ends.
            while (top().isFinishing()) {
                mStack.pop().pause().stop().destroy();
                if (mStack.isEmpty()) {
                    System.out.println("[the app closed]");
                    System.exit(0);
                }
                mStack.peek().restart().resume();
                i = 0;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // An intent without an explicit component, such as a chooser or an implicit view action,
        // cannot be built as an activity here, so it is only printed; for a chooser the wrapped
        // intent is shown.
        if (intent.getComponent() == null) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("[opened outside the app: " + (inner != null ? "chooser for " + inner : intent) + "]");
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("[no such screen: " + intent.getComponent() + "]");
            return;
        }
        // A SearchActivity started over itself gets the intent through onNewIntent instead of a
        // second copy on the stack.
        if (!mStack.isEmpty() && top().getClass() == type && type.getSimpleName().equals("SearchActivity")) {
            mStack.peek().newIntent(intent);
            return;
        }
        // With CLEAR_TOP every screen on the stack is destroyed before the new one is pushed;
        // otherwise the current top is paused and stopped but kept for back.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (!mStack.isEmpty()) {
                mStack.pop().pause().stop().destroy();
            }
        } else if (!mStack.isEmpty()) {
            mStack.peek().pause().stop();
        }
        // setup takes the new activity through create, start and resume and makes it visible.
        mStack.push(Robolectric.buildActivity(type, intent).setup());
    }

    private void show() {
        Activity activity = top();
        System.out.println();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        if (activity instanceof SherlockFragmentActivity) {
            com.actionbarsherlock.app.ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
            // In list navigation mode the items come from the adapter that spinner finds by
            // reflection, with the selected one bracketed, for example "[All]  Food  ".
            if (bar.getNavigationMode() == com.actionbarsherlock.app.ActionBar.NAVIGATION_MODE_LIST) {
                StringBuilder items = new StringBuilder();
                android.widget.SpinnerAdapter adapter = bar.getNavigationItemCount() > 0 ? spinner(activity) : null;
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    items.append(i == bar.getSelectedNavigationIndex() ? "[" + adapter.getItem(i) + "]" : adapter.getItem(i)).append("  ");
                }
                System.out.println("action bar list: " + items);
            }
        }
        // Printing starts at the decor view, so the action bar's views are listed along with the
        // content.
        print(activity.getWindow().getDecorView(), "");
        MenuBuilder menu = menu(activity);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.append("[").append(menu.getItem(i).getTitle()).append("] ");
            }
        }
        if (items.length() > 0) {
            System.out.println("menu: " + items);
        }
        // Only the most recent dialog is checked, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog ---");
            print(dialog.getWindow().getDecorView(), "");
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        // A new toast whose text equals the previous one is not printed again.
        if (toast != null && !toast.equals(mLastToast)) {
            System.out.println("toast: " + toast);
        }
        mLastToast = toast;
    }

    /**
     * Walks the activity's class and then its superclasses and returns the value of the first
     * declared field typed as a SpinnerAdapter, which may itself be null.
     */
    private static android.widget.SpinnerAdapter spinner(Activity activity) {
        try {
            for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (android.widget.SpinnerAdapter.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        return (android.widget.SpinnerAdapter) f.get(activity);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // no adapter to show
        }
        return null;
    }

    /**
     * Builds a fresh menu on every call through the activity's own create and prepare callbacks,
     * so titles and visibility match the current state.
     */
    private static MenuBuilder menu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        // as the platform asks for the options panel
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        // A null view is passed because no panel view exists here.
        activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /**
     * Gives the resource entry name for display; views with no positive id, or ids the resources
     * cannot name, give null.
     */
    private static String id(View view) {
        try {
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Depth-first and flat, since indent is passed on unchanged. Hidden subtrees are skipped, and
     * EditText is tested before TextView because it is one. ListView rows come from the adapter,
     * not from the children, so rows that are off screen are listed too.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                StringBuilder row = new StringBuilder();
                // A null convertView makes the adapter build each row anew, independent of what
                // the list shows.
                collect(list.getAdapter().getView(i, null, list), row);
                System.out.println(indent + "row " + i + ": " + row.toString().trim());
            }
        } else if (view instanceof EditText) {
            EditText edit = (EditText) view;
            System.out.println(indent + "field " + id(view) + ": \"" + edit.getText() + "\""
                    + (edit.getText().length() == 0 && edit.getHint() != null ? " (" + edit.getHint() + ")" : ""));
            // Suggestions are listed only while the dropdown is open, one line per adapter item.
            if (view instanceof AutoCompleteTextView && ((AutoCompleteTextView) view).isPopupShowing()) {
                android.widget.ListAdapter adapter = ((AutoCompleteTextView) view).getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    System.out.println(indent + "  suggestion: " + adapter.getItem(i));
                }
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                // A clickable checked box labelled "Remember" prints as "[Remember] (checked)".
                String state = view instanceof android.widget.Checkable && ((android.widget.Checkable) view).isChecked() ? " (checked)" : "";
                System.out.println(indent + (view.isClickable() ? "[" + text + "]" : text) + state);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
    }

    /**
     * Joins the visible texts of a row depth-first, each followed by a space, so tap can match on
     * any part of the row.
     */
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * A showing dialog takes input ahead of the screen under it.
     */
    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /**
     * Returns the first visible view, depth-first, whose text or content description equals text
     * ignoring case. ListView children are skipped because rows are matched through the list's
     * adapter instead.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)
                || text.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first visible ListView depth-first, or null.
     */
    private static ListView list(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void command(String line) throws Exception {
        // For "type query pizza hut" the verb is "type" and rest is "query pizza hut"; for a
        // one-word line rest is empty.
        String verb = line.split(" ")[0];
        String rest = line.substring(verb.length()).trim();
        Activity activity = top();
        if (verb.equals("tap")) {
            View view = find(root(), rest);
            ListView list = list(root());
            if (view != null) {
                // Climbs from the match to the nearest clickable ancestor, so tapping a label
                // inside a clickable row clicks the row; when nothing up the chain is clickable
                // the view itself is clicked.
                for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                    if (v.isClickable()) {
                        v.performClick();
                        return;
                    }
                }
                view.performClick();
            } else if (list != null) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    StringBuilder row = new StringBuilder();
                    collect(list.getAdapter().getView(i, null, list), row);
                    // A number picks the row by index ("tap 2" is the third row); other text picks
                    // the first row whose joined text contains it ignoring case.
                    if (rest.matches("\\d+") ? Integer.parseInt(rest) == i : row.toString().toLowerCase().contains(rest.toLowerCase())) {
                        // Item clicks go through the list's item click listener with a freshly
                        // built row view and the adapter's id for that position.
                        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                        return;
                    }
                }
                System.out.println("! nothing shows \"" + rest + "\"");
            } else {
                System.out.println("! nothing shows \"" + rest + "\"");
            }
        } else if (verb.equals("type")) {
            String name = rest.split(" ")[0];
            // The first word names an id resource in the app's package, and the remaining words
            // become the field's text.
            View view = root().findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            ((EditText) view).setText(rest.substring(name.length()).trim());
        } else if (verb.equals("enter")) {
            // Acts as pressing the keyboard's search key on the named field.
            View view = root().findViewById(activity.getResources().getIdentifier(rest, "id", activity.getPackageName()));
            ((TextView) view).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else if (verb.equals("menu")) {
            MenuBuilder menu = menu(activity);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Only visible items are matched by title, ignoring case, and the click is
                // dispatched through the activity's options-item handling.
                if (item.isVisible() && item.getTitle().toString().equalsIgnoreCase(rest)) {
                    shadowOf(activity).clickMenuItem(item.getItemId());
                    return;
                }
            }
            System.out.println("! no menu item \"" + rest + "\"");
        } else if (verb.equals("home")) {
            // Clicks the action bar's home item.
            shadowOf(activity).clickMenuItem(android.R.id.home);
        } else if (verb.equals("nav")) {
            com.actionbarsherlock.app.ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
            // Selects the matching navigation item by its index in the same adapter show prints.
            android.widget.SpinnerAdapter adapter = spinner(activity);
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).toString().equalsIgnoreCase(rest)) {
                    bar.setSelectedNavigationItem(i);
                    return;
                }
            }
            System.out.println("! no list item \"" + rest + "\"");
        } else if (verb.equals("scroll")) {
            ListView list = list(root());
            // Calls the list's own scroll listener as if the last five rows were in view, without
            // moving the list. With 30 rows that is first 25, 5 visible, 30 total; with 3 rows
            // Math.max keeps the first visible row at 1.
            Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
            field.setAccessible(true);
            AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) field.get(list);
            int total = list.getAdapter().getCount();
            listener.onScroll(list, Math.max(1, total - 5), 5, total);
        } else if (verb.equals("back")) {
            // Back cancels a showing dialog first; otherwise the activity handles it, and any
            // finish that results is followed by settle.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            } else {
                activity.onBackPressed();
            }
        } else {
            // Any other verb, "help" included, prints the usage.
            System.out.println("commands: tap TEXT|ROW | type FIELD TEXT | enter FIELD | menu TITLE | home | nav ITEM | scroll | back | quit");
        }
    }
}
