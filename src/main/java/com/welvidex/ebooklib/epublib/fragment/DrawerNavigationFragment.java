/*
 * Hosts a navigation drawer list whose first row is a library header, and reports item taps to the
 * attached activity through NavigationDrawerCallbacks. onCreateView builds the list and adapter
 * over navItems. setUp must then supply the drawer layout and a CloseListener before the toggle,
 * configuration or menu handling are used. setItems replaces the list contents in place and
 * refreshes the header from stored library info. Opening the drawer while no items are loaded
 * closes it again and tells the listener.
 */
package com.welvidex.ebooklib.epublib.fragment;

import navigation.NavigationAdapter;

import androidx.legacy.app.ActionBarDrawerToggle;

import app.listener.CloseListener;

import app.settings.AppSettings;
import app.content.LibraryMaster;
import app.content.SqliteManager;
import imaging.ImageOptions;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.welvidex.ebooklib.epublib.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DrawerNavigationFragment extends Fragment {
    /**
     * Implemented by the hosting activity. It receives the tapped index counted from the first
     * navigation item, not from the header row.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View fragmentContainer;
    private NavigationDrawerCallbacks callbacks;
    private LinearLayout drawerContainer;
    private ListView drawerList;
    /**
     * Last selected index, checked again on the list when onCreateView rebuilds it.
     */
    private int selectedPosition = 0;
    private NavigationAdapter navAdapter;
    /**
     * Backing list shared with navAdapter. setItems changes it in place, so the adapter keeps the
     * same reference.
     */
    private ArrayList navItems = new ArrayList();
    private View headerView;

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public DrawerNavigationFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity leaves callbacks null, which selectPosition tolerates.
        // An Activity that lacks the interface fails the cast, and the exception is rethrown with
        // a clearer message.
        try {
            if (context instanceof Activity) {
                callbacks = (NavigationDrawerCallbacks) ((Activity) context);
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // drawerToggle exists only after setUp, so a configuration change before setUp throws.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Any inflation or lookup failure is printed and the method returns null, which can leave
        // drawerList and navAdapter unset.
        try {
            drawerContainer = (LinearLayout) inflater.inflate(R.layout.epub_fragment_navigation_drawer, container, false);

            headerView = inflater.inflate(R.layout.epub_listitem_navigation_header, container, false);
            drawerList = (ListView)drawerContainer.findViewById(R.id.navigation_drawer_list);
            drawerList.addHeaderView(headerView);

            // Tapping the first navigation item (list position 1) reports 0; tapping the header
            // itself reports -1.
            drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView arg0, View arg1,
                                        int position, long arg3) {
                    // the header view takes list position 0
                    selectPosition(position-1);
                }
            });

            navAdapter = new NavigationAdapter(getActivity(), navItems );
            drawerList.setAdapter(navAdapter);
            drawerList.setItemChecked(selectedPosition + 1, true);
            return drawerContainer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the item, and only when it declines does the
        // call go to the superclass. setUp must have run first.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records the index and checks it on the list. It then makes the same drawerLayout call as
     * closeDrawer and finally informs the activity. Each step is skipped while its target is still
     * null.
     */
    private void selectPosition(int position) {
        selectedPosition = position;

        if (drawerList != null) {
            drawerList.setItemChecked(position + 1, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainer);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainer);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * Must be called after onCreateView, which creates navAdapter. The header is refreshed first,
     * then the contents are swapped and the adapter is notified.
     */
    public void setItems(ArrayList items) {
        updateHeader();
        navItems.clear();
        navItems.addAll(items);
        navAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing until setUp supplies the drawer layout; disabling locks the drawer closed.
     */
    public void setDrawerEnabled(boolean enabled) {
        if (drawerLayout != null) {
            if (enabled) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    private void updateHeader() {
        try {
            // With the user's library record and its login flag "Y", the header shows the logo,
            // title and theme colours. Otherwise it shows the placeholder image and an empty
            // title, and a null record also takes that branch. A record without the flag throws,
            // which is caught and printed, leaving the header unchanged.
            HashMap org = LibraryMaster.findLibrary(SqliteManager.getInstance(getContext()), null, AppSettings.getUserId(getContext()));
            ImageView headerImage = headerView.findViewById(R.id.image);
            TextView headerTitle = headerView.findViewById(R.id.title);
            LinearLayout headerLinear = headerView.findViewById(R.id.layout_header);

            if (org != null && org.get("LM_LOGIN_YN").equals("Y")) {
                com.bumptech.glide.Glide.with(getContext()).load((String) org.get("LM_LOGO_URL")).placeholder(R.drawable.img_placeholder_cover).transition(ImageOptions.defaultTransition()).into(headerImage);
                headerTitle.setText((CharSequence) org.get("LM_TITLE"));
                headerTitle.setSelected(true);

                headerLinear.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.theme_background));
                headerTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.theme_primary));
            } else {
                headerImage.setImageResource(R.drawable.img_placeholder_cover);
                headerTitle.setText("");

                headerLinear.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.theme_background));
                headerTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.theme_primary));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, final CloseListener closeListener) {
        // Looks up fragmentId among the activity's views. The result is stored as the view that
        // closeDrawer and selectPosition pass to drawerLayout.
        fragmentContainer = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        getActionBar();

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout,
                R.drawable.ic_navigation_menu,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // With no items loaded, the listener is told about the empty open and the drawer
                // is closed at once. Otherwise the listener learns the drawer is now visible.
                if (navItems.size() == 0) {
                    closeListener.onEmptyDrawerOpened();
                    closeDrawer();
                } else {
                    closeListener.onDrawerVisibilityChanged(true);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Reports the drawer as hidden to the listener after every close.
                closeListener.onDrawerVisibilityChanged(false);
            }
        };

        // Posted so that syncState runs on a later pass of the UI thread's message queue rather
        // than inside setUp.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        this.drawerLayout.addDrawerListener(drawerToggle);
    }
}
