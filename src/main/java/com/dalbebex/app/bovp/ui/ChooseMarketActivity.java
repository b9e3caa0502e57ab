/*
 * Chooses the market the app works with, then starts ExploreActivity and finishes. onCreate
 * connects a Google Play services LocationClient; onConnected runs init, which, unless the intent
 * asks for a new market or the location provider is off, passes the last or first reported
 * location to the API client and loads markets into mInitMarketsHandler. That handler selects the
 * closest market if it has a city id, shows its branding and launches; otherwise, and whenever
 * location is not used or connecting fails, the markets are listed by name and a tap selects one.
 * The fade animations are shared between the show methods.
 */
package com.dalbebex.app.bovp.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.app.bovp.model.Market;
import com.dalbebex.app.bovp.util.LocationHelper;
import com.dalbebex.core.VvmFragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ChooseMarketActivity extends VvmFragmentActivity implements
  GooglePlayServicesClient.ConnectionCallbacks,
  GooglePlayServicesClient.OnConnectionFailedListener { 
  public static final String TAG = "ChooseMarketActivity";
  
  /**
   * The activity that mLaunchMe starts before finishing this one, so the chooser is not left on
   * the back stack.
   */
  private static final Class<ExploreActivity> LAUNCH_ME = ExploreActivity.class;
  
  private AlphaAnimation mFadeIn;
  private AlphaAnimation mFadeOut;
  
  private Market mSelectedMarket;
  
  private LocationHelper mLocationHelper;
  private LocationClient mLocationClient;
  
  /**
   * Shared by the list click and launchDefaultActivity; it is always run through a handler post,
   * never called directly.
   */
  private final Runnable mLaunchMe = new Runnable() {
    @Override
    public void run() {
      Intent intent = new Intent();
      intent.setClass(ChooseMarketActivity.this, ChooseMarketActivity.LAUNCH_ME);
      startActivity(intent);
      finish();
    }
  };
  
  private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      BovpApplication app = ((BovpApplication) getApplication());
      Map<String, Market> markets = app.getMarkets();
      
      // Each row's tag holds its market id, set in ChooseCityListAdapter.getView, so the tapped
      // market is looked up in the application's market map.
      String marketId = (String) view.getTag();
      Market market = markets.get(marketId);
      String cityId = market.getCityId();
      
      app.setSelectedMarket(market);
      
      // report market change
      BovpApplication.gaTrackerHelper.recordEventHit(
        ChooseMarketActivity.this.getApplicationContext(),
        BovpApplication.mSelectedMarketId + "-launcher",
        "location", "change", 0);
      
      // A market with a city id shows its local branding for 2000 ms before launching; one without
      // a city id launches on the next handler turn.
      if(cityId != null && !cityId.isEmpty()) {
        showLocalBranding(market);
        // delay launching activity so users can see local branding
        new BovpApplication.StaticHandler().postDelayed(mLaunchMe, 2000);
      } else {
        // launch through a handler
        new BovpApplication.StaticHandler().post(mLaunchMe);
      }
    }
  };
  
  private final BovpApplication.StaticHandler mInitMarketsHandler = new BovpApplication.StaticHandler() {
    @Override
    public void handleMessage(Message msg) {
      if(!userAlreadySelectedMarket()) {
        // When no market is selected yet, the closest market is taken only if isMvnMarket sees a
        // non-empty city id; a null closest market or one without a city id falls back to the list
        // and launches nothing.
        final Market closest = getBovpApplication().getClosestMarket();
        if(closest != null && isMvnMarket(closest)) {
          getBovpApplication().setSelectedMarket(closest);
          showLocalBranding(closest);
        } else {
          // The user picks from the list, so nothing is launched yet.
          showChooseMarket();
          return;
        }
      }
      
      // Reached with branding shown or with a market already selected; the launch is posted at
      // once, without the 2000 ms pause the list click uses.
      launchDefaultActivity();
    }
  };
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_choose_market);
    
    mLocationHelper = new LocationHelper(this);
    // This activity is both the connection and the failure callback; connect is asynchronous, so
    // init or onConnectionFailed runs later.
    mLocationClient = new LocationClient(this, this, this);
    
    // init runs only from onConnected. A failed connection loads and shows the market list instead.
    mLocationClient.connect();
  }

  private BovpApplication getBovpApplication() {
    return (BovpApplication) super.getApplication();
  }
  
  /**
   * initAnimations runs first because every show method below starts mFadeIn or mFadeOut, which
   * are null until then.
   */
  private void init() {
    initAnimations();
    
    // The location path is used only when the intent lacks a true "new_market" extra and the
    // LocationHelper reports its provider as enabled.
    if(!userSelectedNewMarket() && mLocationHelper.isProviderEnabled()) {
      Location cachedLocation = mLocationClient.getLastLocation();
      if(cachedLocation != null)
        Log.d(TAG, "last location is not null");
      else
        Log.d(TAG, "last location is null");
      
      // A cached fix loads markets at once; with none, the progress view is shown and the first
      // update supplies the location.
      if(cachedLocation != null) {
        getBovpApplication().getApiClient().setLocation(cachedLocation);
        getBovpApplication().initMarkets(mInitMarketsHandler);
      } else {
        showProgressBar();
        
        // The first reported location updates the API client and loads the markets; updates
        // then stop.
        mLocationClient.requestLocationUpdates(LocationRequest.create(), new LocationListener() {
          @Override
          public void onLocationChanged(Location location) {
            Log.d(TAG, "onLocationChanged()");
            mLocationClient.removeLocationUpdates(this);
            getBovpApplication().getApiClient().setLocation(location);
            getBovpApplication().initMarkets(mInitMarketsHandler);
          }
        });
      }
    } else {
      Log.d(TAG, "user selected new market or location not enabled");
      // Without location the markets are still loaded, but this handler always lists them and
      // never selects one itself.
      getBovpApplication().initMarkets(new BovpApplication.StaticHandler() {
        @Override
        public void handleMessage(Message msg) {
          showChooseMarket();
        }
      });
    }
  }
  
  /**
   * Both fades last 500 ms; their start offsets are overwritten later by showChooseMarket,
   * showProgressBar and showLocalBranding.
   */
  private void initAnimations() {
    mFadeIn = new AlphaAnimation(0, 1);
    mFadeIn.setDuration(500);
    mFadeIn.setStartOffset(0);
    
    mFadeOut = new AlphaAnimation(1, 0);
    mFadeOut.setDuration(500);
    mFadeOut.setStartOffset(0);
  }
  
  /**
   * True exactly when the market has a non-null, non-empty city id, the same test used for
   * branding elsewhere.
   */
  private boolean isMvnMarket(Market closest) {
    String cityId = closest.getCityId();
    if(cityId != null && !cityId.isEmpty())
      return true;
    else
      return false;
  }
  
  private void launchDefaultActivity() {
    // launch through a handler
    new BovpApplication.StaticHandler().post(mLaunchMe);
  }
  
  private boolean userAlreadySelectedMarket() {
    return mSelectedMarket != null;
  }
  
  private boolean userSelectedNewMarket() {
    return getIntent().getBooleanExtra("new_market", false);
  }
  
  private void showChooseMarket() {
    BovpApplication app = ((BovpApplication) getApplication());
    
    ListView listview = (ListView) findViewById(R.id.list_choosecity);
    
    // Without markets (none loaded and none stored) the list is empty.
    Map<String, Market> loaded = app.getMarkets();
    // Markets are sorted by display name ignoring case, so "austin" lists before "Boston".
    List<Market> markets = loaded == null ? new ArrayList<Market>() : new ArrayList<Market>(loaded.values());
    Collections.sort(markets, new Comparator<Market>() {
      @Override
      public int compare(Market o1, Market o2) {
        return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
      }
    });
    
    
    listview.setOnItemClickListener(mOnItemClickListener);
    listview.setAdapter(new ChooseCityListAdapter(this, markets));
    
    // Hides the branding images and progress view, then fades the list in after a 100 ms offset.
    findViewById(R.id.image_loading).setVisibility(View.GONE);
    findViewById(R.id.image_poweredby).setVisibility(View.GONE);
    findViewById(R.id.wrapper_progressbar).setVisibility(View.GONE);
    
    mFadeIn.setStartOffset(100);
    View choosemarket = findViewById(R.id.wrapper_choosecity);
    choosemarket.startAnimation(mFadeIn);
    choosemarket.setVisibility(View.VISIBLE);
  }
  
  private void showProgressBar() {
    findViewById(R.id.image_loading).setVisibility(View.GONE);
    findViewById(R.id.image_poweredby).setVisibility(View.GONE);
    findViewById(R.id.wrapper_choosecity).setVisibility(View.GONE);
    
    // Shows the progress view while init waits for the first location update.
    mFadeIn.setStartOffset(100);
    View progress = findViewById(R.id.wrapper_progressbar);
    progress.startAnimation(mFadeIn);
    progress.setVisibility(View.VISIBLE);
  }
  
  private void showLocalBranding(Market closest) {
    ImageView loading = (ImageView) findViewById(R.id.image_loading);
    ImageView poweredby = (ImageView) findViewById(R.id.image_poweredby);
    View choosemarket = findViewById(R.id.wrapper_choosecity);
    View progress = findViewById(R.id.wrapper_progressbar);
    
    // Drawable names are built from the city id, e.g. city id "abc" gives "loading_abc" and
    // "poweredby_abc"; getIdentifier returns 0 when no such drawable exists.
    int loading_resId = getResources().getIdentifier("loading_" + closest.getCityId(), "drawable", this.getPackageName());
    int poweredby_resId = getResources().getIdentifier("poweredby_" + closest.getCityId(), "drawable", this.getPackageName());
    
    // The fades are staged: the list and progress fade out from 100 ms to 600 ms, and the branding
    // images fade in starting at 600 ms, once the fade-out has ended.
    mFadeOut.setStartOffset(100);
    mFadeIn.setStartOffset(600);
    
    choosemarket.startAnimation(mFadeOut);
    choosemarket.setVisibility(View.GONE);
    
    // The progress view is faded only when it is not already gone.
    if(progress.getVisibility() != View.GONE) {
      progress.startAnimation(mFadeOut);
      progress.setVisibility(View.GONE);
    }
    
    loading.setImageResource(loading_resId);
    poweredby.setImageResource(poweredby_resId);
    
    loading.startAnimation(mFadeIn);
    loading.setVisibility(View.VISIBLE);
    
    poweredby.startAnimation(mFadeIn);
    poweredby.setVisibility(View.VISIBLE);
  }
  
  @Override
  public void onConnected(Bundle connectionHint) {
    init();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the location client connected in onCreate.
    mLocationClient.disconnect();
  }

  @Override
  public void onDisconnected() {
    
  }
  
  @Override
  public void onConnectionFailed(ConnectionResult result) {
    // Without the location client the markets are loaded and listed, as when location is off.
    initAnimations();
    getBovpApplication().initMarkets(new BovpApplication.StaticHandler() {
      @Override
      public void handleMessage(Message msg) {
        showChooseMarket();
      }
    });
  }
  
  /**
   * The resource id passed to super is 0 because getView inflates its own row layout; each row is
   * a TextView showing the upper-cased display name and tagged with the market id.
   */
  private class ChooseCityListAdapter extends ArrayAdapter<Market> {
    public ChooseCityListAdapter(Context context, List<Market> data) {
      super(context, 0, data);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      
      if(convertView != null)
        view = convertView;
      else
        view = LayoutInflater.from(ChooseMarketActivity.this).inflate(R.layout.fragment_choosecity_listview_row, null);
      
      Market market = getItem(position);
      
      TextView text = (TextView) view;
      String city = market.getDisplayName();
      String marketId = market.getMarketId();
      
      text.setText(city.toUpperCase());
      text.setTag(marketId);
      
      return view;
    }
  }
}
