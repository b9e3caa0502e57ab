/*
 * Provides the shared base for screens with a sliding main menu: it attaches a MainMenuFragment,
 * shows that fragment's view behind the content, and routes the menu's selections to other
 * activities. onCreate creates or recovers the menu fragment by the tag "MainMenuFragment" and
 * registers this activity as its listener. onStart installs the fragment's view and refreshes the
 * market branding and the readers-poll item, and onDestroy unregisters the listeners. Subclasses
 * need a content layout holding image_bestof and image_poweredby, because onStart looks both up
 * and sets their images.
 */
package com.dalbebex.app.bovp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;
import com.fenrario.bestof.R;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.app.bovp.ui.fragment.MainMenuFragment;

public class BaseSlidingMenuFragmentActivity extends SlidingFragmentActivity
    implements MainMenuFragment.OnMenuItemSelectedListener, MainMenuFragment.OnChooseCityListener {
  
  protected MainMenuFragment mMainMenu;
  public String mCityName;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // On a first create the menu fragment is added with no container, only under its tag; after
    // recreation the fragment manager has restored it, so it is looked up by that same tag
    // instead.
    if(savedInstanceState == null) {
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      mMainMenu = new MainMenuFragment();
      ft.add(mMainMenu, "MainMenuFragment");
      ft.commit();
    } else {
      mMainMenu = (MainMenuFragment)getSupportFragmentManager().findFragmentByTag("MainMenuFragment");
    }
    
    // Registration happens on every create, in both branches, and is undone in onDestroy.
    mMainMenu.addMenuItemSelectedListener(this);
    mMainMenu.addChooseCityListener(this);
    
    // A plain View fills the behind slot until onStart swaps in the menu fragment's own view.
    setBehindContentView(new View(this));
    SlidingMenu sm = getSlidingMenu();
    sm.setBehindWidth(getResources().getInteger(R.integer.sliding_menu_behind_width));
    sm.setShadowDrawable(R.drawable.defaultshadow);
    sm.setShadowWidth(getResources().getInteger(R.integer.sliding_menu_shadow_width));
    
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public void onStart() {
    super.onStart();
    
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("MainMenuFragment");
    setBehindContentView(fragment.getView());
    
    BovpApplication app = (BovpApplication) this.getApplication();
    ImageView image_bestof = (ImageView) findViewById(R.id.image_bestof);
    ImageView image_poweredby = (ImageView) findViewById(R.id.image_poweredby);
    
    String cityId = app.getSelectedMarket().getCityId();
    String bestOfDrawableName = null;
    String poweredByDrawableName = null;
    
    // The city id picks the drawable names: for city id "abc" they are "bestof_abc" and
    // "homepoweredby_abc"; with a null or empty id only "bestof" is used and the powered-by id
    // stays -1. getIdentifier returns 0 when no drawable of that name exists.
    if(cityId != null && !cityId.isEmpty()) {
      bestOfDrawableName = "bestof_" + app.getSelectedMarket().getCityId();
    } else {
      bestOfDrawableName = "bestof";
    }
    int bestof_resId = this.getResources().getIdentifier(bestOfDrawableName, "drawable", this.getPackageName());
    
    if(cityId != null && !cityId.isEmpty()) {
      poweredByDrawableName = "homepoweredby_" + app.getSelectedMarket().getCityId();
    }
    int poweredby_resId = -1;
    if(poweredByDrawableName != null) {
      poweredby_resId = this.getResources().getIdentifier(poweredByDrawableName, "drawable", this.getPackageName());
    }
    
    // change background image
    image_bestof.setImageResource(bestof_resId);
    image_poweredby.setImageResource(poweredby_resId);
    
    String readerspoll = app.getReadersPoll();
    // The readers-poll menu item is shown only when the poll string is non-null, non-blank after
    // trimming, and not the literal text "null".
    if(readerspoll != null && !readerspoll.trim().equals("null") && readerspoll.trim().length() > 0) {
      mMainMenu.showMenuItem(this.getString(R.string.title_activity_readers_poll));
    } else {
      mMainMenu.hideMenuItem(this.getString(R.string.title_activity_readers_poll));
    }
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    
    if(mMainMenu != null) {
      mMainMenu.removeMenuItemSelectedListener(this);
      mMainMenu.removeChooseCityListener(this);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        this.toggle();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
  
  @Override
  public void onMenuItemSelected(String tag) {
    toggle();
    
    // The tag is compared with the localized title strings, so menu tags must equal these resource
    // texts.
    Class<?> activityClass = null;
    if(tag.equals(getString(R.string.title_activity_explore))) {
      activityClass = ExploreActivity.class;
    } else if(tag.equals(getString(R.string.title_activity_search))) {
      activityClass = SearchActivity.class;
    } else if(tag.equals(getString(R.string.title_activity_activity))) {
      activityClass = ActivityActivity.class;
    } else if(tag.equals(getString(R.string.title_activity_bookmarks))) {
      activityClass = BookmarksActivity.class;
    } else if(tag.equals(getString(R.string.title_activity_settings))) {
      activityClass = SettingsActivity.class;
    } else if(tag.equals(getString(R.string.title_activity_readers_poll))) {
      activityClass = ReadersPollActivity.class;
    }
    
    // The class is copied to a final local so the delayed Runnable can capture it; the menu is
    // toggled first and the activity starts 300 ms later on a handler tied to this thread.
    final Class<?> finalIntentClass = activityClass;
    
    // launch activity after a short delay
    StaticHandler launchhandler = new StaticHandler();
    launchhandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Intent intent = new Intent(BaseSlidingMenuFragmentActivity.this, finalIntentClass);
        BaseSlidingMenuFragmentActivity.this.startActivity(intent);
      }
    }, 300);
  }
  
  /**
   * Takes a string resource id, turns it into the menu tag text and marks that item as checked in
   * the menu fragment.
   */
  protected void checkMenuItem(int menuItem) {
    MainMenuFragment mainmenu = (MainMenuFragment)getSupportFragmentManager().findFragmentByTag("MainMenuFragment");
    String tag = getString(menuItem);
    mainmenu.checkMenuItem(tag);
  }

  @Override
  public void onChooseCity() {
    Intent intent = new Intent(this, LauncherActivity.class);
    
    // clear activity stack
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    
    // allows launcher to know to show choose market menu
    intent.putExtra("new_market", true);
    
    startActivity(intent);
  }
  
  /**
   * An empty Handler subclass; made with the default constructor it posts to the looper of the
   * thread that creates it.
   */
  public static class StaticHandler extends Handler {}
}
