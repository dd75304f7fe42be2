/*
 * Routes Activity lifecycle callbacks to the banner, config and interstitial managers, and decides
 * which banner network and interstitial are shown. State is shared through static fields: the
 * bound activity, the selected interstitial helper, whether that helper initialized, a pending
 * consent refresh and a not-ready counter. Unless delayed loading is on, the create and start
 * callbacks bind the activity and initialize the interstitial. showInterstitialAd initializes on
 * demand when needed. selectNextInterstitialNetwork2 releases the current helper and asks
 * InterstitialManager for the next one. Interstitials are gated by an expiration time and a
 * skip-event count kept in SharedPreferences.
 */
package com.mivorio.dev914781.app1048481;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.MobileAds;

import java.util.Random;

/**
 * All state and methods are static, so every caller shares one bound activity and one interstitial
 * helper.
 */
public final class AdManager {

	// An interstitial is only initialized when its stored expiration lies less than
	// this many milliseconds in the future.
	private static final long INTERSTITIAL_AD_INITIALIZE_DELAY_IN_MS = (5 * 60 * 1000);

	private static final String TAG = "AdManager";

	/**
	 * The activity the interstitial helper works against. It is replaced on create and start when
	 * delayed loading is off, and set to null when that same activity is destroyed.
	 */
	private static Activity activity;
	
	/**
	 * The selected interstitial network, or null when none is selected or the last pick returned
	 * false from shouldShowAds(). It is set only by selectNextInterstitialNetwork2 and cleared on
	 * back press.
	 */
	private static InterstitialHelperBase interstitialHelper;

	/**
	 * True only after the current helper's initializeInterstitial returned true. It is reset
	 * whenever the helper is released or selected again.
	 */
	private static boolean interstitialInitialized;

	/**
	 * Set when the consent manager was enabled but could not refresh during banner setup.
	 * onActivityPaused retries the refresh once and clears the flag.
	 */
	private static boolean bannerRefreshPending;

	// Counts the "not ready" results in a row, so we switch networks instead of waiting forever.
	private static int notReadyCount;
	
	private static AdConfig adSettings = new AdConfig();

	private static BannerManager bannerManager = new BannerManager();

	private static InterstitialManager interstitialManager = new InterstitialManager();
	
	private static NativeAdManager nativeAdManager = new NativeAdManager();

	private static AdLoader adLoader = new AdLoader();

	/**
	 * While true, lifecycle callbacks neither bind the activity nor initialize interstitials.
	 * showBannerAd then only lays out the banner area and creates no banner.
	 */
	private static boolean delayedAdLoading;

	private static boolean personalizedAds = true;
	
	public static void setDelayedAdLoading(boolean state) {
		delayedAdLoading = state;
	}

	public static boolean isDelayedAdLoadingEnabled() {
		new StringBuilder("isDelayedAdLoadingEnabled is: ").append(delayedAdLoading);
		return delayedAdLoading;
	}
	
	public static boolean isPersonalizedAdsEnabled() {
		new StringBuilder("isPersonalizedAdsEnabled is: ").append(AdManager.personalizedAds);
		return AdManager.personalizedAds;
	}

	/**
	 * Stores the flag and pushes it to AdConfig only while InterstitialManager is not yet
	 * initialized. It is forwarded to InterstitialManager in either case.
	 */
	static void setPersonalizedAds(boolean personal) {
		AdManager.personalizedAds = personal;
		
		if (!InterstitialManager.isInitialized()) {
			AdConfig.applyPersonalizedAds();
		}

		InterstitialManager.updatePersonalizedAds();
	}

	/**
	 * Acts only when consent is still required; a false argument leaves both managers untouched.
	 */
	static void onConsentUpdated(boolean consentStillRequired) {
		if (consentStillRequired) {
			AdConfig.onConsentUpdated();
			InterstitialManager.onConsentUpdated();
		}		
	}

	/**
	 * Prepares the banner area only when the config lists at least one network. It triggers or
	 * defers a consent refresh, enlarges the banner on tall screens, shows the container and
	 * divider, and adds a scrim when the theme sets a background image.
	 */
	private static void setupBannerLayout(Activity activity) {
		if (activity != null) {
			boolean configExists = AdManager.adSettings != null && AdConfig.getNetworkCount() > 0;
			if (configExists) {
				if (ConsentManager.isEnabled()) {
					if (ConsentManager.canRefresh()) {
						ConsentManager.refresh();
						bannerRefreshPending = false;
					}
					else {
						bannerRefreshPending = true;
					}
				}
            	
            	LinearLayout layout = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
                if (layout != null) {
                	DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                	if (dm != null) {
                		// Pixels divided by density give dp. For example, 2400 px at density 3.0
                		// is 800 dp, which passes the 720 dp check below.
                		int deviceHeightInDp = Math.round(dm.heightPixels/dm.density);
                		int deviceWidthInDp = Math.round(dm.widthPixels/dm.density);
	
						// if we have device dimension great than 720dp, then convert banner height into pixels of value 90dp
						if(deviceHeightInDp > 720) {
							ViewGroup.LayoutParams params = layout.getLayoutParams();
							// 90 dp converted to pixels; at density 3.0 this is 270 px.
							params.height = Math.round(90 * dm.density);
							new StringBuilder("AdManager - 90dp height in pixels is ").append(params.height);
							layout.setLayoutParams(params);

							// Adjust Banner Image padding
							FrameLayout bfl = (FrameLayout) activity.findViewById(R.id.bannerAdStaticContainer);
							if (bfl != null) {
								int pixels = Math.round(16 * dm.density); // 16dp converted to pixels
								bfl.setPadding(0, pixels, 0, 0); 
							}
						}
                	}
                }
                
                
                // Runs for every screen size, after the tall-screen padding, so the container is
                // made visible whatever the height.
                FrameLayout bfl = (FrameLayout) activity.findViewById(R.id.bannerAdStaticContainer);
                if (bfl != null) {
                    bfl.setVisibility(View.VISIBLE);
                }

                View divider = (View) activity.findViewById(R.id.bannerDivider);
                if (divider != null) {
                	divider.setVisibility(View.VISIBLE);
                }

                String backgroundImageUrl = ThemeUtils.getStringAttribute(activity, R.attr.activity_background_image_url);
                new StringBuilder("activity_background_image_url: \'").append(backgroundImageUrl).append("\'");
                int backgroundImagePackagedDrawable = ThemeUtils.getAttrResourceId(activity, R.attr.activity_background_image_drawable);
                // Either a non-empty image URL or a non-zero packaged drawable resource counts as
                // a background image.
                boolean backgroundImageSet = (backgroundImageUrl != null && !backgroundImageUrl.isEmpty()) || backgroundImagePackagedDrawable != 0;
                if (backgroundImageSet) {
                    View bsv = (View) activity.findViewById(R.id.bannerScrim);
                    if (bsv != null) {
                    	bsv.setBackground(DrawableFactory.createScrimDrawable());
                    	bsv.setVisibility(View.VISIBLE);
                    }
                }
            }
		}
	}
	
	/**
	 * Initializes the interstitial, native, config and banner managers in that order, then the
	 * Mobile Ads SDK with the app id.
	 */
	static void initializeAds (Context context) {
		InterstitialManager.initialize();

		NativeAdManager.initialize();
		
		AdConfig.initialize();
		BannerManager.initialize();
		
        if (!"ca-app-pub-0000000000000000~0000000000".equals("")) {
			MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
        }
	}

	static void onActivityCreated(Activity act) {
		new StringBuilder("onActivityCreated: ").append(act);
		// Both binding and interstitial initialization are skipped while delayed loading is on, so
		// the field keeps its previous activity.
		if (!delayedAdLoading) {
			new StringBuilder("Setting mActivity: ").append(act).append(", was: ").append(activity);
			activity = act;
		}		

		if (!delayedAdLoading) {
			initializeInterstitial2(activity);
		}
	}
	
	static void onActivityStarted(Activity act) {
		new StringBuilder("onActivityStarted: ").append(act);

		if (!delayedAdLoading) {
			BannerManager.onStart();


			AdConfig.onStart();
			
		    new StringBuilder("activity ").append(act == activity ? "matches mActivity" : "does not match mActivity");
		    new StringBuilder("mInterstitialInitialized: ").append(interstitialInitialized);

		    boolean actuallyInitializeInterstitial = false;
		    // Rebinds and reinitializes when a different activity starts or the last
		    // initialization did not succeed. Restarting the bound activity with an initialized
		    // helper changes nothing.
		    if (act != activity || !AdManager.interstitialInitialized) {  
		        actuallyInitializeInterstitial = true;
		    }
		    if (actuallyInitializeInterstitial) {
		        new StringBuilder("Setting mActivity: ").append(act).append(", was: ").append(activity);
		        activity = act;
		        
		    	initializeInterstitial2(activity);
		    }
		    
			boolean initializeAgain = false;
			if (act != activity && !interstitialInitialized)
			{
				initializeAgain = true;
			}
			
			if (initializeAgain)
			{
		        new StringBuilder("Setting mActivity: ").append(act).append(", was: ").append(activity);
		        activity = act;
		        
		    	initializeInterstitial2(activity);
			}
			
			// Resumes a pending interstitial only for the bound activity, and only when a helper
			// exists.
			if (activity == act) {
				if (AdManager.interstitialHelper != null && InterstitialHelperBase.pendingResume) {
					InterstitialHelperBase.resume();
				}			
			}
		}
	}
	
	/**
	 * Banner and config stop for any activity, but the interstitial pauses only when the stopped
	 * activity is the bound one.
	 */
	static void onActivityStopped(Activity act) {
		new StringBuilder("onActivityStopped: ").append(act);
		
		BannerManager.onStop();


		
		AdConfig.onStop();
		
		if (AdManager.interstitialHelper != null && activity == act) {
        	InterstitialHelperBase.pause();
		}
	}

	/**
	 * Releases and forgets the helper, so the next start or show call selects a network again
	 * through initializeInterstitial2.
	 */
	static void onActivityBackPressed(Activity act) {
		new StringBuilder("onActivityBackPressed: ").append(act);
		if (AdManager.interstitialHelper != null) {
			AdManager.interstitialHelper.release();
			AdManager.interstitialHelper = null;
			AdManager.interstitialInitialized = false;
		}
	}

	static void onActivityPaused(Activity act) {
		new StringBuilder("onActivityPaused: ").append(act);

		// Retries a consent refresh that setupBannerLayout deferred. The flag is cleared even when
		// the refresh still cannot run, so each deferral is retried only once.
		if (AdManager.bannerRefreshPending && ConsentManager.isEnabled()) {
			if (ConsentManager.canRefresh()) {
				ConsentManager.refresh();
			}
			bannerRefreshPending = false;
		}

        BannerManager.onPause(act);


		
		AdConfig.onPause(act);
	}

	static void onActivityResumed(Activity act) {
		new StringBuilder("onActivityResumed: ").append(act);

		BannerManager.onResume(act);


		
		AdConfig.onResume(act);
	}

	static void onActivityDestroyed(Activity act) {
		new StringBuilder("onActivityDestroyed: ").append(act);

		BannerManager.onDestroy(act);


		
		AdConfig.onDestroy(act);
		
		// Only destruction of the bound activity notifies the helper and clears the binding.
		// Destroying other activities leaves interstitial state intact.
		if (activity == act) {
			if (AdManager.interstitialHelper != null) {
				AdManager.interstitialHelper.onActivityDestroyed();
			}
			new StringBuilder("Setting mActivity: null, was: ").append(activity);
			activity = null;
		}
	}

	/**
	 * Marks the interstitial uninitialized and selects a network if none is held. It then
	 * initializes only when the stored expiration is less than five minutes away or already past.
	 * If initialization fails, it switches networks once and retries.
	 */
	private static void initializeInterstitial2(Activity act)
	{
		interstitialInitialized = false;

		// This is where the selected ad network class is... selected.
		if (AdManager.interstitialHelper == null) {
			Log.w(TAG, "initializeInterstitial called without any ad network selected, calling selectNextInterstitialNetwork()...");
			selectNextInterstitialNetwork2();
		}

		if (AdManager.interstitialHelper != null) {
			SharedPreferences sp = act.getSharedPreferences("com.mivorio.dev914781.app1048481.interstitial", Context.MODE_PRIVATE);                 
            // A missing key yields -1, which makes the remaining time negative and so passes the
            // delay check.
            long interstitialAdExpiration = sp.getLong("interstitialAdExpiration", (long) -1);
            long timeRemainingInMs = interstitialAdExpiration - System.currentTimeMillis();
            // Example: an expiration 10 minutes ahead leaves 600000 ms, which is not below 300000.
            // Initialization is skipped and interstitialInitialized stays false.
            boolean passedInitializeDelay = timeRemainingInMs < INTERSTITIAL_AD_INITIALIZE_DELAY_IN_MS;
			if (passedInitializeDelay) {
				new StringBuilder("Ready to initialize, calling ").append(AdManager.interstitialHelper.getClass().getSimpleName()).append(".initializeInterstitial()");
				
				boolean initResult = AdManager.interstitialHelper.initializeInterstitial(act);
				if (!initResult) {
					Log.w(TAG, "Initialize failed, calling selectNextInterstitialNetwork");
					selectNextInterstitialNetwork2();
					if (AdManager.interstitialHelper != null)
					{
						new StringBuilder("Second time's the charm, calling ").append(AdManager.interstitialHelper.getClass().getSimpleName()).append(".initializeInterstitial()");
						
						initResult = AdManager.interstitialHelper.initializeInterstitial(act);
						if (!initResult) {
							Log.e(TAG, "Second initialize failed, giving up.");
						}
					}
				}
				// Holds the last attempt's result, so it is false after two failures or when the
				// switch found no network.
				AdManager.interstitialInitialized = initResult;         
			}     
		}
		else {
			Log.e(TAG, "No ad network to initialize");
		}
	}

	static boolean isAdsAllowed() {		
		boolean result = true;

        return result;
	}

	/**
	 * Returns true only when a banner network was picked and its holder reported showing. With
	 * delayed loading on, only the layout is prepared and false is returned.
	 */
	public static boolean showBannerAd(Activity act, ViewGroup container) {		
		boolean result = false;

		AdConfig.prepareBanners();
		int adSlotType = ViewUtils.AdSlotType.FIRST;		
		
		if (!delayedAdLoading) {			
			AdConfig.prepareBanners();
			AdConfig config = AdManager.adSettings;
			BannerAdHolder bannerAdHolder = null;
			if (AdConfig.bannersEnabled) {
				// Each enabled network is checked in order against the same roll of 0..99
				int roll = new Random().nextInt(100);
				AdConfig.refreshNetworkFlags();
				// The percents are not cumulative ranges, because each is compared with the same
				// roll. With the first at 30 and the second at 60, a roll of 45 skips the first
				// and picks the second; a roll above every percent picks none.
				if (AdConfig.firstNetworkEnabled && !AdConfig.firstNetworkBlocked && roll < AdConfig.firstNetworkPercent) {
					bannerAdHolder = AdConfig.createFirstNetworkBanner();
				} else if (AdConfig.secondNetworkEnabled && roll < AdConfig.secondNetworkPercent) {
					bannerAdHolder = AdConfig.createSecondNetworkBanner();
				} else if (AdConfig.thirdNetworkEnabled && roll < AdConfig.thirdNetworkPercent) {
					bannerAdHolder = AdConfig.createThirdNetworkBanner();
				} else if (AdConfig.fourthNetworkEnabled && roll < AdConfig.fourthNetworkPercent) {
					bannerAdHolder = AdConfig.createFourthNetworkBanner();
				} else if (AdConfig.fifthNetworkEnabled && roll < AdConfig.fifthNetworkPercent) {
					bannerAdHolder = AdConfig.createFifthNetworkBanner();
				} else if (AdConfig.sixthNetworkEnabled && roll < AdConfig.sixthNetworkPercent) {
					bannerAdHolder = AdConfig.createSixthNetworkBanner();
				} else if (AdConfig.seventhNetworkEnabled && roll < AdConfig.seventhNetworkPercent) {
					bannerAdHolder = AdConfig.createSeventhNetworkBanner();
				} else if (AdConfig.eighthNetworkEnabled && roll < AdConfig.eighthNetworkPercent) {
					bannerAdHolder = AdConfig.createEighthNetworkBanner();
				} else if (AdConfig.ninthNetworkEnabled && roll < AdConfig.ninthNetworkPercent) {
					bannerAdHolder = AdConfig.createNinthNetworkBanner();
				} else if (AdConfig.tenthNetworkEnabled && roll < AdConfig.tenthNetworkPercent) {
					bannerAdHolder = AdConfig.createTenthNetworkBanner();
				} else if (AdConfig.eleventhNetworkEnabled && roll < AdConfig.eleventhNetworkPercent) {
					bannerAdHolder = AdConfig.createEleventhNetworkBanner();
				}
				// Each new holder starts unloaded, and the attempt count is reset for it.
				if (bannerAdHolder != null) {
					bannerAdHolder.config = config;
					bannerAdHolder.loaded = false;
					AdConfig.bannerAttemptCount = 0;
				}
			}
			AdProvider adProvider = AdProvider.Holder.INSTANCE;
	
			if (bannerAdHolder != null) {			
				setupBannerLayout(act);
				result = bannerAdHolder.showBanner(act, container, adSlotType);
	
				return result;
			}
		}
		else {
			setupBannerLayout(act);
		}
		
		return result;
	}

    /**
     * Releases the current helper, clears the not-ready count and the initialized flag, and takes
     * the next helper from InterstitialManager. A helper whose shouldShowAds() is false is
     * dropped, which leaves no network selected.
     */
    static void selectNextInterstitialNetwork2()
    {
		if (AdManager.interstitialHelper != null) {
			AdManager.interstitialHelper.release();
			AdManager.interstitialHelper = null;
		}
			
		AdManager.notReadyCount = 0;	
		AdManager.interstitialInitialized = false;

    	AdManager.interstitialHelper = InterstitialManager.nextHelper();
		new StringBuilder("SELECTED: ").append(AdManager.interstitialHelper != null ? AdManager.interstitialHelper.getClass().getSimpleName() : "(null)");
 
		if (AdManager.interstitialHelper != null) {
			if (!AdManager.interstitialHelper.shouldShowAds()) {
				Log.e(TAG, "Um, interstitial helper's shouldShowAds() returned false. WTF?");
    			AdManager.interstitialInitialized = false;
				AdManager.interstitialHelper = null;
			}
		}
    }

	/**
	 * Initializes on demand, then shows an ad only when the stored expiration has passed and the
	 * skip-event count has run down. Otherwise the completion handler runs here.
	 */
	public static boolean showInterstitialAd(Activity act, Runnable onCompleteHandler)
	{
		boolean result = false;

		if (AdManager.interstitialHelper == null || !AdManager.interstitialInitialized) {
			Log.w(TAG, "showInterstitialAd called without any ad network selected, calling initializeInterstitial() to select one and initialize it...");
			initializeInterstitial2(act);
		}
				
		if (AdManager.interstitialHelper != null && AdManager.interstitialInitialized) {
			boolean showAd = false;
		    SharedPreferences sp = act.getSharedPreferences("com.mivorio.dev914781.app1048481.interstitial", Context.MODE_PRIVATE);                 
            long interstitialAdExpiration = sp.getLong("interstitialAdExpiration", (long) -1);
            // Inside the window set after each show, no event is counted and nothing is shown.
            if (System.currentTimeMillis() > interstitialAdExpiration) {
			    // While the remaining event count is above zero, count it down instead of showing an ad
            	sp = act.getSharedPreferences("com.mivorio.dev914781.app1048481.interstitial", Context.MODE_PRIVATE);
            	int skipEventCount;
            	if (sp != null) {
            		skipEventCount = sp.getInt("interstitialAdEventCount", (int) -1);
            		// -1 means no stored count, so resetEventCount supplies the starting value,
            		// which is then checked below.
            		if (skipEventCount == -1)
            		{
            			skipEventCount = InterstitialHelperBase.resetEventCount(act);            			
            		}
            	}
            	else {
            		skipEventCount = 0;
            	}
            	// Example: a stored count of 2 becomes 1, then 0, and the third call shows the ad.
            	if (skipEventCount > 0) {
        			InterstitialHelperBase.setEventCount(act, skipEventCount - 1);   
            	}
            	else {
            		showAd = true;
            	}
            }
            if (showAd) 
            {
    			ConsentManager.onInterstitialShowing();
					
				if (AdManager.interstitialHelper.isInterstitialReady()) {	                		
					new StringBuilder("Ready to show, calling ").append(AdManager.interstitialHelper.getClass().getSimpleName()).append(".showInterstitial()");						
				
					sp = act.getSharedPreferences("com.mivorio.dev914781.app1048481.interstitial", Context.MODE_PRIVATE);                 
					SharedPreferences.Editor prefsEdit = sp.edit();
					// Blocks further shows for 120000 ms. The same stored value feeds the
					// five-minute initialize check in initializeInterstitial2.
					prefsEdit.putLong("interstitialAdExpiration", System.currentTimeMillis() + 120000);
					prefsEdit.apply();
					
					InterstitialHelperBase.resetEventCount(act);
					result = AdManager.interstitialHelper.showInterstitial(act, onCompleteHandler);
					// The handler now belongs to the interstitial helper
					onCompleteHandler = null;
				}
				else {
					new StringBuilder("Not ready to show an ad yet. mNotReadyCounter = ").append(AdManager.notReadyCount);
					AdManager.notReadyCount++;

					// The fourth not-ready result in a row switches networks, which also resets
					// the counter to 0.
					if (AdManager.notReadyCount > 3) {
						Log.w(TAG, "Too many not readies in a row, switching to another ad network.");
						AdManager.selectNextInterstitialNetwork2();
					}

				}
	
			}
		}
		else {
			Log.e(TAG, "Can't show interstitial ad, mInterstitialHelper is null!");
		}
	
		// The handler runs here only when showInterstitial was never called: during the expiration
		// window, while skipping, when not ready or with no network. Once showInterstitial is
		// called, the handler was handed over and is not run here even on a false result.
		if (result == false && onCompleteHandler != null) {
			onCompleteHandler.run();
		}

		return result;
	}

	public static void hideInterstitialAd() {				
		if (AdManager.interstitialHelper != null) {		
			
			new StringBuilder("Calling ").append(AdManager.interstitialHelper.getClass().getSimpleName()).append(".hideInterstitial()");
			
		}
	}

}
