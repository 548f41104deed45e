/*
 * Places a banner ad into a given LinearLayout, choosing the ImobileSdkAd path when
 * AdMobStatus.loadListOrderStatus returns 2 and the Google Mobile Ads AdView path for any other
 * value. The three show methods differ in how they treat connectivity: show hides the layout and
 * loads nothing when offline, show_admob hides the layout offline but still loads, and
 * showAndCheck always makes it visible. Each path that loads an ad then records state through
 * AdMobStatus.set. The adView and adType fields remember what was shown, so destroy must be called
 * on the same instance that ran a show method.
 */
package jp.melvono.hiron.Diagrams.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import jp.co.imobile.sdkads.android.ImobileSdkAd;

public class MyAdMob {

	/**
	 * Holds the banner created by admob, or null after the i-mobile path; together with adType (-1
	 * until a show method runs, 2 for i-mobile) it tells destroy which SDK to release.
	 */
	AdView adView = null;
	//使用されるADの種別
	int adType = -1;

	// 接続チェック処理
	private static Boolean isConnect(Context context) {
		// Returns true only when ConnectivityManager reports an active network that is connected;
		// a null NetworkInfo counts as offline.
		Boolean isSuccess = true;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// ネットワーク接続の有無判定
		if (ni == null || !ni.isConnected()) {
			isSuccess = false;
		}
		return isSuccess;
	}
	//adMobの初期化
	public void init(Context context) {
		try{
		// Any exception from initialization is caught and ignored, and the completion callback is
		// empty, so callers get no signal of success or failure.
		MobileAds.initialize(context, new OnInitializationCompleteListener() {
		    @Override
		    public void onInitializationComplete(InitializationStatus initializationStatus) {
		    }
		});
		}catch(Exception e){
		}

	}
    public AdView showAndCheck(Activity activity, LinearLayout layout) {
    	// Cleared first so that, when the i-mobile path runs, null is returned instead of a banner
    	// from an earlier call.
    	adView = null;
    	
    	layout.setVisibility(View.VISIBLE);
		adType=AdMobStatus.loadListOrderStatus(activity);
		if(adType==2){
	    	imobile(activity, layout);
		}else{
	    	adView = admob(activity, layout);
		}
    	// Status is recorded on every call, whatever the connectivity.
    	AdMobStatus ads = new AdMobStatus();
		ads.set(activity);
		
		
		return adView;

    }
    
    public AdView show(Activity activity, LinearLayout layout) {
    	adView = null;
    	
    	// Only when online is the layout shown, an SDK chosen and the status recorded; offline,
    	// the layout is hidden and null is returned without changing adType.
    	if(isConnect(activity)){
        	layout.setVisibility(View.VISIBLE);
    		
    		adType=AdMobStatus.loadListOrderStatus(activity);
    		if(adType==2){
    	    	imobile(activity, layout);
    		}else{
    	    	adView = admob(activity, layout);
    		}
        	AdMobStatus ads = new AdMobStatus();
			ads.set(activity);
			return adView;
		}
		layout.setVisibility(View.GONE);
		return null;

    }

    public AdView show_admob(Activity activity, LinearLayout layout) {
    	adView = null;
    	// Visibility follows connectivity, but an ad is still requested while offline, so the
    	// returned AdView can be non-null while the layout is hidden.
    	if(isConnect(activity)){
    		layout.setVisibility(View.VISIBLE);
    		
    	}else{
    		layout.setVisibility(View.GONE);
    	}
		adType=AdMobStatus.loadListOrderStatus(activity);
		if(adType==2){
	    	imobile(activity, layout);
		}else{
	    	adView = admob(activity, layout);
		}
    	AdMobStatus ads = new AdMobStatus();
		ads.set(activity);
		
		
		return adView;

    }
    
    
    public AdView admob(Activity activity, LinearLayout layout) {
		try {
			// Loads and initializes the AsyncTask class on the calling thread before any SDK call;
			// a missing class is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException ignore) {
		}

    	
		// The field must be assigned before loadBanner runs because loadBanner reads adView
		// directly; the view is added to the layout before its size is set and loading starts.
		adView = new AdView(activity);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		
		layout.addView(adView);

		// Retrieve the AdView and load an ad into it.
		loadBanner(activity); 
		
		
		return adView;
    	
    }
    private void loadBanner(Activity activity) {
     AdRequest adRequest = new AdRequest.Builder().build();
     AdSize adSize = getAdSize(activity);

    // Set the adaptive ad size on the ad view.
     adView.setAdSize(adSize);

    // Start loading the ad in the background.
     adView.loadAd(adRequest);
    }
    
    /**
     * 画面サイズに係る値の取得
     * 
     * @param activity アクティビティ
     * @return 画面サイズに係る値の取得
     */
    private AdSize getAdSize(Activity activity) {
      Display display = activity.getWindowManager().getDefaultDisplay();
      DisplayMetrics outMetrics = new DisplayMetrics();
      display.getMetrics(outMetrics);

      float widthPixels = outMetrics.widthPixels;
      float density = outMetrics.density;

      // Converts the screen width from pixels to density-independent units, e.g. 1080 px at
      // density 2.625 gives 411.43, cast to 411, the width passed to the adaptive banner size.
      int adWidth = (int) (widthPixels / density);

      // Get adaptive ad size and return for setting on the ad view.
      return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }
    
    public void destroy(){
			// Only one SDK is released: the AdMob banner if one exists, otherwise i-mobile when
			// adType is 2; exceptions from i-mobile cleanup are ignored.
			if(adView!=null)
				adView.destroy();
			else if(adType==2){
	            try{
					ImobileSdkAd.activityDestory();
	            }catch(Exception e){
	            }
			}
    }

    public void imobile(Activity activity, LinearLayout layout) {
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException ignore) {
		}
		
		// Registers, starts and then shows the inline spot in that order, all under the same spot
		// id, with the ad placed into the given layout.
		ImobileSdkAd.registerSpotInline(activity, "YOUR_PUBLISHER_ID", "YOUR_MEDIA_ID", "YOUR_SPOT_ID");
		ImobileSdkAd.start("YOUR_SPOT_ID");
		ImobileSdkAd.showAd(activity, "YOUR_SPOT_ID", layout);
    	
    }

}
