/*
 * Hosts the Unity player and bridges it to Android services: the game-center Platform, Flurry
 * analytics, Tapjoy, Unity Ads, store links and in-app billing. Most non-underscore methods only
 * post a code to myHandler, and MyHandler.handleMessage runs the matching underscore method on the
 * thread that created the activity. Billing needs creatBilling first: it builds IabHelper and
 * three listeners, and a successful setup sets supportBilling and consumes owned items. A purchase
 * is consumed at once, and only a successful consume sends the SKU to the GameObjectName object as
 * "onConsumeFinished". Ad and billing results go back to Unity through
 * UnityPlayer.UnitySendMessage.
 */
package com.dalsalix.fastracing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.doodlemobile.gamecenter.Platform;
import com.doodlemobile.gamecenter.moregames.MoreGamesActivity;
import com.flurry.android.FlurryAgent;
import com.dalsalix.fastracing.util.IabHelper;
import com.dalsalix.fastracing.util.IabResult;
import com.dalsalix.fastracing.util.Inventory;
import com.dalsalix.fastracing.util.Purchase;
import com.tapjoy.TapjoyConnect;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends UnityPlayerActivity implements IUnityAdsListener{
	private final static String Admob_ID = "YOUR_ADMOB_ID";
	private final static String GoogleAnalytics_ID = "YOUR_GOOGLE_ANALYTICS_ID";
	private String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	private String GAME_CENTER_APP_ID = "YOUR_GAME_CENTER_APP_ID";
	/**
	 * Name of the Unity object that gets consume results; the Unity Ads callbacks below use the
	 * literal "GameManager".
	 */
	private String GameObjectName = "GameManager";
	
	private final static String UnityAdsId = "YOUR_UNITY_ADS_GAME_ID";
	//billing
	private static final String[] GOODS_ID = new String[] {"fastracing_199",
			"fastracing_499",
			"fastracing_999",
			"fastracing_1999",
			"fastracing_4999",
			"fastracing_9999"
	};

	private String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";
	/**
	 * Index-aligned with GOODS_ID, so index 0 pairs fastracing_199 with 1.99.
	 */
	private static final float[] GOODS_PRICE = new float[] {1.99f,
			4.99f,
			9.99f,
			19.99f,
			49.99f,
			99.99f
	};
	/**
	 * Also index-aligned with GOODS_ID; index 0 holds 100 * 100 = 10000 and index 5 holds 100 *
	 * 8000 = 800000.
	 */
	private static final float[] iapCoins = new float[] {
			100 * 100,
			100 * 250,
			100 * 600,
			100 * 1250,
			100 * 3500,
			100 * 8000
	};
	private IabHelper mHelper;
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;//回调接口
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;//消耗品回调接口
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;//询问购买历史回调接口
	/**
	 * Filled only by a successful inventory query and searched by getPurchasedProductForSku;
	 * purchases made later are not added.
	 */
	private List<Purchase> purchases;//成功购买的商品
	private static final int REQUESTCODE = 10001;
	/**
	 * Stays false until IabHelper setup reports success, and while false _callBilling shows "Not
	 * support." instead of buying.
	 */
	private boolean supportBilling;
	private String addPackName = "IAP_PACK_NAME";
	private String addFreeName = "IAP_ADD_FREE";
	private String IAP_ADD_FREE_DEFAULT = "false";
	private SharedPreferences sp;
	private boolean isAdFreeBoolean = false;
	private SharedPreferences.Editor editor;

	/**
	 * Local message codes for MyHandler; they must stay distinct because handleMessage switches on
	 * them. They are not the numbers sent to the Platform handler.
	 */
	private final int HANDLER_RATING = 0;
	private final int HANDLER_MOREGAME = 15;
	private final int HANDLER_PROMOTE_DIALOG_SHOW = 5;
	private final int HANDLER_FEATURE_VIEW_SHOW = 6;
	private final int HANDLER_FEATRUE_VIEW_HIDE = 7;
	private final int HANDLER_FEATURE_SCREEN_DISABLE = 9;
	private final int HANDLER_FEATURE_SCREEN_SHOW = 10;
	private final int HANDLER_FAKE_LOADING_HIDE = 11;
	private final int HANDLER_FEATURE_VIEW_ICON_SHOW = 12;
	private final int HANDLER_FEATURE_VIEW_ICON_HIDE = 13;
	private final int HANDLER_FACEBOOK_SHARE = 14;
	private final int IAP_BUY_COINS = 16;
	private final int IAP_DISPOSE = 17;
	private final int IAP_CREATE_BILLING = 18;
	private final int IAP_CONSUME_FINISHED = 19;
	private final int IAP_ADD_FREE = 20;
	private final int HANDLER_TOAST = 21;
	private final int HANDLER_FEATURE_VIEW_SHOW1 = 22;
	private final int HANDLER_UNITY_ADS_SHOW = 23;
	private View mainLayout;
	private RelativeLayout fakeLoading;
	private long startTime;
	private MyHandler myHandler = new MyHandler();
	private String totalStr;

	private class MyHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case HANDLER_RATING:
				_internalDirectToMarket();
				break;
			case HANDLER_MOREGAME:
				_internalDirectToMoreGame();
				break;
			case HANDLER_PROMOTE_DIALOG_SHOW:
				_internalShowDialog();
				break;
			case HANDLER_FEATURE_VIEW_SHOW:
				_internalShowFeatureView();
				break;
			case HANDLER_FEATURE_VIEW_SHOW1:
				_internalShowFeatureView1();
				break;
			case HANDLER_FEATRUE_VIEW_HIDE:
				_internalHideFeatureView();
				break;
			case HANDLER_FEATURE_SCREEN_DISABLE:
				_interanlDisableFullScreen();
				break;
			case HANDLER_FEATURE_SCREEN_SHOW:
				_interanlShowFullScreen();
				break;
			case HANDLER_FAKE_LOADING_HIDE:
				_internalHideFakeloading();
				break;
			case HANDLER_FEATURE_VIEW_ICON_SHOW:
				_internalShowFeatureIconView();
				break;
			case HANDLER_FEATURE_VIEW_ICON_HIDE:
				_internalHideFeatureIconView();
				break;
			case IAP_BUY_COINS:
				// obj is the SKU from callBilling; a null SKU reaches toString here and throws.
				_callBilling(msg.obj.toString());
				break;
			case IAP_CONSUME_FINISHED:
				_consumeFinished(msg.obj.toString());
				break;
			case IAP_DISPOSE:
				_dispose();
				break;
			case IAP_CREATE_BILLING:
				_creatBilling();
				break;
			case IAP_ADD_FREE:
				_iapAddFree();
				break;
			case HANDLER_TOAST:
				_internalShowTotal();
				break;
			case HANDLER_UNITY_ADS_SHOW:
				_internalShowUnityAds();
				break;
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Platform.setFull_Admob_ID(Admob_ID);
		Platform.onCreate(this, false, true);
		sp = getSharedPreferences(addPackName, 0);
		editor = sp.edit();
		// Only the exact stored string "true" counts as ad-free; a missing key falls back to
		// "false".
		isAdFreeBoolean = sp.getString(addFreeName, IAP_ADD_FREE_DEFAULT).equals("true");
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// The loading layout is laid over the Unity view, and its fake_loading part stays visible
		// until internalHideFakeLoading posts the hide code.
		mainLayout = getLayoutInflater().inflate(R.layout.loading, null);
		addContentView(mainLayout, layoutParams);
		fakeLoading = findViewById(R.id.fake_loading);
		// Start point for internalGetLeftTime.
		startTime = System.currentTimeMillis();
		// Called directly; it sends nothing unless Platform already has an activity.
		_internalHideFeatureView();
		TapjoyConnect.requestTapjoyConnect(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
		Log.e("Test", "onCreate");
		UnityAds.init(this, UnityAdsId, this);
		UnityAds.setListener(this);
	}

	public void onStart()
	{
		super.onStart();
		Platform.onStart();
		FlurryAgent.onStartSession(this, FLURRY_API_KEY);
		Log.e("Test", "onStart");
	}

	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
		Platform.onStop();
		Log.e("Test", "onStop!");
	}

	public void onPause()
	{
		super.onPause();
		Platform.onPause();
	}

	public void onResume()
	{
		super.onResume();
		Platform.onResume();
		// Points Unity Ads back at this activity and listener each time it returns to the
		// foreground.
		UnityAds.changeActivity(this);
		UnityAds.setListener(this);
	}


	private void _internalShowTotal(){

		// Reads totalStr when the message is handled, so if internalShowTotal runs twice first,
		// both toasts show the second text.
		Toast toast = Toast.makeText(MainActivity.this, totalStr, Toast.LENGTH_SHORT);
		toast.show();

	}

	private void internalShowTotal(String total){
		totalStr = total;
		myHandler.sendEmptyMessage(HANDLER_TOAST);
	}
	private void _iapAddFree(){
		if(editor!=null){
			editor.putString(addFreeName, "true");
			// commit writes synchronously, so the flag is stored before isAdFreeBoolean changes in
			// memory.
			editor.commit();
			isAdFreeBoolean = true;
		}
	}
	
	private void _internalShowFeatureIconView(){
	}

	private void _internalHideFeatureIconView(){
	}

	private void _internalDirectToMoreGame()
	{
		Intent intent = new Intent(MainActivity.this, MoreGamesActivity.class);
		startActivity(intent);
	}

	// asks the game-center platform to show its feature banner in the given area
	private void _internalShowFeatureView()
	{
		Log.e("Test", "_internalShowFeatureView");
		Message msg = Message.obtain(Platform.getHandler(MainActivity.this), 5, 11, 10, new Rect(400,0,800,75));
		Platform.getHandler(MainActivity.this).sendMessage(msg);
	}

	private void _internalShowFeatureView1()
	{
		// Same request as _internalShowFeatureView, but the area is the strip from y 405 to 480
		// instead of y 0 to 75, each 400 by 75 pixels.
		Message msg = Message.obtain(Platform.getHandler(MainActivity.this), 5, 11, 12, new Rect(400,405,800,480));
		Platform.getHandler(MainActivity.this).sendMessage(msg);
	}
	private void _internalHideFeatureView()
	{
		if(Platform.getActivity() != null)
		{
			Platform.getHandler(MainActivity.this).sendEmptyMessage(6);
		}
	}

	private void _internalShowDialog()
	{
	}

	private void _internalDirectToMarket()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Builds a store URI from this app's package name.
		String str = "market://details?id=" + getPackageName();
		intent.setData(Uri.parse(str));
		try
		{
			startActivity(intent);
		}
		catch (Exception e)
		{
			// Reached when startActivity throws, such as when no installed app handles a market
			// URI.
			Toast toast = Toast.makeText(this, "Market Not Work", Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void _interanlDisableFullScreen()
	{
		if(Platform.getActivity() != null)
		{
			// Skipped when Platform has no activity.
			Platform.getHandler(MainActivity.this).sendEmptyMessage(16);
		}
	}
	private void _interanlShowFullScreen()
	{
		Log.e("Test", "_interanlShowFullScreen");
		if(Platform.getActivity() != null)
		{
			Log.e("Test", "_interanlShowFullScreen");
			Message msg = Platform.getHandler(MainActivity.this).
					obtainMessage(HANDLER_FEATURE_SCREEN_DISABLE, Boolean.valueOf(false));
			Platform.getHandler(MainActivity.this).sendMessage(msg);
		}
	}
	private void _internalHideFakeloading(){
		fakeLoading.setVisibility(View.GONE);
	}

	private void iapAddFree(){
		myHandler.sendEmptyMessage(IAP_ADD_FREE);
	}
	
	private void internalShowFeatureIconView(){
		myHandler.sendEmptyMessage(HANDLER_FEATURE_VIEW_ICON_SHOW);
	}
	
	private void internalHideFeatureIconView(){
		myHandler.sendEmptyMessage(HANDLER_FEATURE_VIEW_ICON_HIDE);
	}

	private void internalShowFeatureView(){
		myHandler.sendEmptyMessage(HANDLER_FEATURE_VIEW_SHOW);
	}
	private void internalShowFeatureView1(){
		myHandler.sendEmptyMessage(HANDLER_FEATURE_VIEW_SHOW1);
	}
	private void internalHideFeatureView(){
		Log.i("test", "dada");
		myHandler.sendEmptyMessage(HANDLER_FEATRUE_VIEW_HIDE);
	}

	private void internalShowPromoteDialog(){
		myHandler.sendEmptyMessage(HANDLER_PROMOTE_DIALOG_SHOW);
	}

	private void internalDirectToMoreGame(){
		myHandler.sendEmptyMessage(HANDLER_MOREGAME);
	}

	private void internalDirectToMarket(){
		myHandler.sendEmptyMessage(HANDLER_RATING);
	}

	private void internalShowFullScreen(){
		myHandler.sendEmptyMessage(HANDLER_FEATURE_SCREEN_SHOW);
	}

	private void internalDisableFullScreen(){
		myHandler.sendEmptyMessage(HANDLER_FEATURE_SCREEN_DISABLE);
	}

	private void internalHideFakeLoading(){
		myHandler.sendEmptyMessage(HANDLER_FAKE_LOADING_HIDE);
	}

	private float internalGetLeftTime()
	{
		// Milliseconds since onCreate, widened to float; 2.5 seconds after start this returns
		// 2500.0.
		return (System.currentTimeMillis() - startTime);
	}
	public boolean onKeyDown(int keycode, KeyEvent event) {
		Log.i("onKeyDown", "onKeyDown2");
		boolean ret = true;
		// While the small full-screen view is showing, the key closes it and is reported as
		// handled (true), so the activity does not get the key.
		if (Platform.isFullScreenSmallShowing()) {
			_interanlDisableFullScreen();
		}
		else
		{
			ret = super.onKeyDown(keycode, event);
		}
		return ret;
	}

	private void checkBilling(){
		if (supportBilling) {
			try{
				// The result arrives in mGotInventoryListener; any exception is only logged.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}catch(Exception e){
				Log.e("speed", "checkBilling error:"+e.toString());
			}

		}
	}


	public void creatBilling(){
		myHandler.sendEmptyMessage(IAP_CREATE_BILLING);
	}

	public void _creatBilling(){
		// Reset first so purchases are refused until this setup reports success.
		supportBilling = false;
		try{
			// If construction throws, the exception is swallowed and mHelper keeps its earlier
			// value (null on the first call), and setup is skipped when null.
			mHelper = new IabHelper(this, base64EncodedPublicKey);

		}catch(Exception exception){

		}
		if(mHelper != null)
		{
			mHelper.enableDebugLogging(false);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

				@Override
				public void onIabSetupFinished(IabResult result) {

					if (result.isSuccess()) {//这里判定是否成功，说明我们可以支付了。
						supportBilling = true;
						checkBilling();
					} else supportBilling = false;

				}
			});

		}
		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase info)
			{
				// On failure nothing is consumed and the game is not told, so only the toast
				// reports it.
				if(result.isFailure())
				{
					Toast.makeText(MainActivity.this,"Purchase interrupted. If money charged, reopen the game.",Toast.LENGTH_LONG).show();
				}
				else
				{
					// Consuming right away lets the same SKU be bought again, and the game learns
					// of the purchase only through mConsumeFinishedListener.
					mHelper.consumeAsync(info, mConsumeFinishedListener);
				}
			}
		};

		mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result)
			{
				if(result.isSuccess())
				{
					String sku_id = purchase.getSku();
					// A consume with no SKU is dropped without telling the game.
					if(sku_id != null)
					{	
						UnityPlayer.UnitySendMessage( GameObjectName, "onConsumeFinished", sku_id );
					}
				}
				else
				{
					Toast toast = Toast.makeText(MainActivity.this, "Error Purchasing. If money charged, reopen the game.", Toast.LENGTH_LONG);
					toast.show();
				}
			}
		};

		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				// consume every owned item left over from an earlier session
				if (!result.isFailure()) {
					// Caches every owned purchase, but the loop below consumes only SKUs listed in
					// GOODS_ID.
					purchases = inv.getAllPurchases();
					for (int i=0;i<GOODS_ID.length;i++) {
						if (inv.hasPurchase(GOODS_ID[i])) {
							mHelper.consumeAsync(inv.getPurchase(GOODS_ID[i]), mConsumeFinishedListener);
						}
					}
				}
			}
		};
	}

	//获取已链接的商品
	private Purchase getPurchasedProductForSku(String sku) {
		// Null until an inventory query has succeeded.
		if (purchases == null){
			return null;
		}
		for (Purchase p: purchases){
			// Case-insensitive, and the first match wins.
			if (p.getSku().equalsIgnoreCase(sku)){
				return p;
			}
		}
		return null;
	}

	void _consumeFinished(String sku_id){
		Purchase p = getPurchasedProductForSku(sku_id);
		// Does nothing after _dispose or when the SKU is not in the cached purchases.
		if(mHelper!=null && p!=null){
			mHelper.consumeAsync(p, mConsumeFinishedListener);
		}
	}
	public void consumeFinished(String sku_id){
		// Posts to myHandler, so the consume runs on the handler thread.
		Message msg = myHandler.obtainMessage(IAP_CONSUME_FINISHED, sku_id);
		myHandler.sendMessage(msg);
	}
	
	
	private void _callBilling(String sku_id) {
		Log.i("speed",sku_id);
		if(supportBilling) {
			try{
				// REQUESTCODE ties the later onActivityResult back to this flow, and the final
				// null is the developer payload argument.
				mHelper.launchPurchaseFlow(this, sku_id, REQUESTCODE, mPurchaseFinishedListener,null);
			}catch(Exception exception){
				Toast.makeText(this,"Purchase interrupted. If money charged, reopen the game.",Toast.LENGTH_SHORT).show();
				Log.e("speed","launchPurchaseFlow error: " + exception.toString());
			}

		}else{
			Toast.makeText(this,"Not support.",Toast.LENGTH_SHORT).show();
		}
	}

	
	private void flurrySendMap(String title, String key, String value){
		// Sends one event with a single parameter; flurrySendMap("buy", "sku", "fastracing_199")
		// logs event "buy" with {sku=fastracing_199}.
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		FlurryAgent.logEvent(title, map);
	}

	public void callBilling(String sku_id) {
        Message msg = myHandler.obtainMessage(IAP_BUY_COINS, sku_id);
        myHandler.sendMessage(msg);
    }
	
	private void _dispose(){
		if(mHelper != null){
			mHelper.dispose();
			// Nulling the helper makes _consumeFinished and onActivityResult skip billing from
			// here on.
			mHelper =null;
		}
		if(mGotInventoryListener!=null){
			mGotInventoryListener = null;
		}
		if(mPurchaseFinishedListener!=null){
			mPurchaseFinishedListener = null;
		}
		if(mConsumeFinishedListener!=null){
			mConsumeFinishedListener = null;
		}
	}
	private void dispose(){
		Log.i("Test", "dispose");
        myHandler.sendEmptyMessage(IAP_DISPOSE);
	}

	protected void onDestroy() {
		Log.i("Test", "onDestroy");
		// Called directly instead of through dispose(), so the helper is released before
		// super.onDestroy runs.
		_dispose();
		super.onDestroy();
		Platform.onDestroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(mHelper !=null){
			// handleActivityResult lets the helper route the REQUESTCODE result to
			// mPurchaseFinishedListener; super.onActivityResult is called on every path.
			if(!mHelper.handleActivityResult(requestCode, resultCode, data)){
				super.onActivityResult(requestCode,resultCode,data);
			}else{
				super.onActivityResult(requestCode,resultCode,data);
			}
		}else{
			super.onActivityResult(requestCode,resultCode,data);
		}
	}
	
	private void internalShowUnityAds(){
		myHandler.sendEmptyMessage(HANDLER_UNITY_ADS_SHOW);
	}
	
	private void _internalShowUnityAds(){
		// Checks canShow first, so the call does nothing when no ad is ready.
		if (UnityAds.canShow()) {
            UnityAds.show();
        }
	}
	private boolean canShowUnityAds(){
		return UnityAds.canShow();
	}

	@Override
	public void onFetchCompleted() {
		// Tells the game an ad is ready; the empty string is only a placeholder argument.
		UnityPlayer.UnitySendMessage("GameManager", "onFetchCompleted", "");
	}

	@Override
	public void onFetchFailed() {
		
	}

	@Override
	public void onHide() {
		
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onVideoCompleted(String itemKey, boolean completed) {
		// Sends the result as the text "TRUE" or "FALSE", since UnitySendMessage passes only
		// strings.
		if(completed){
			UnityPlayer.UnitySendMessage("GameManager", "onVideoCompleted", "TRUE");	
		}else{
			UnityPlayer.UnitySendMessage("GameManager", "onVideoCompleted", "FALSE");
		}
	}

	@Override
	public void onVideoStarted() {
		
	}

}
