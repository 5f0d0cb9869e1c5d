/*
 * A fragment that shows a wheel of cuisine names, spins it when the user flings it, and suggests a
 * random nearby restaurant for the cuisine that lands under the needle. onResume loads the
 * cuisines through Volley. showMainContent then builds the wheel once the roof has slid in. A
 * fling on the glossy overlay picks a random number of slots and animates the rotation of the main
 * layer. When the spin ends, the selected cuisine, the user's location and the price filter feed a
 * search request, and one random result is shown on a button that opens the restaurant detail. The
 * spin state (startAngle, selectedPos, countCycle, lockedRotate) is shared by the gesture,
 * animation and network callbacks, and the price ranges are kept in shared preferences between
 * sessions.
 */
package sg.peltetia.soshiok_android.fragment.foodiewheel;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.base.DataParsingController;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.wheretoeat.WTERestaurantDetailFragment;
import sg.peltetia.soshiok_android.model.MCuisine;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.AppSharedPreferences;
import sg.peltetia.soshiok_android.utility.LocationUtility;
import sg.peltetia.soshiok_android.utility.ToastUtility;
import sg.peltetia.soshiok_android.widget.AlarmMessagePopup;

/**
 * The wheel is built in code: main holds the wheel drawing and the labels and is the only layer
 * that rotates, while needle holds the glossy overlay and the needle image and stays still.
 */
public class FoodieWheelFragment extends BaseFragment implements View.OnClickListener{
	
	public static final String TAG = "FoodieWheelFragment";
	/**
	 * Static and rewritten by showMainContent from the number of cuisines, so it always holds the
	 * slot count of the last wheel built.
	 */
	private static int COUNT_ARC = 20;
	private static float TEXT_SIZE = 14;
	
	private FrameLayout main;
	private FrameLayout needle;
	private FoodieWheelView wheelView;
	private Button btnRestaurantSelected;
	private Animation animDownIn;
	private MediaPlayer soundWheel; 
	private ProgressBar loadingProgress;
	
	private float startAngle = 0, endAngle = 0;
	/**
	 * Index into cuisines of the slot under the needle. Slot COUNT_ARC / 2 starts at or just
	 * before the bottom of the wheel, where the needle is drawn.
	 */
	private int selectedPos = COUNT_ARC / 2;
	private int SIZE_OF_FOODIE_WHELL = 0;
	/**
	 * Recomputed for each label in addRestaurantNameToWheel, so its value only has meaning inside
	 * that loop.
	 */
	private static float OFFSET_FROM_CENTER;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private LinearLayout layoutAds;
	private RelativeLayout wheelRoof;
	private ImageView ivCenterWheel;
	/**
	 * Passed to getSelectedRestaurantFromServer, but the request itself sends the price_id found
	 * at index priceRange in lstPriceRange.
	 */
	private String priceId = "4221";
	private String locationRange = "0";
	private String ratingMin = "0";
	private String perPage = "10";
	private String page = "1";
	private int priceRange = 0;
	public String getPriceId() {
		return priceId;
	}

	public void setPriceId(String priceId) {
		this.priceId = priceId;
	}

	public String getLocationRange() {
		return locationRange;
	}

	public void setLocationRange(String locationRange) {
		this.locationRange = locationRange;
	}

	public String getRatingMin() {
		return ratingMin;
	}

	public void setRatingMin(String ratingMin) {
		this.ratingMin = ratingMin;
	}



	/**
	 * Null from the start of a spin until a search result arrives, which keeps onClick from
	 * opening anything meanwhile.
	 */
	private RestaurantBasicInfo selectedRestaurant;
	/**
	 * getSelectedRestaurantFromServer shows one of these, chosen at random, on every third
	 * completed spin.
	 */
	private String[] alarmMessage = new String[]{"You enjoy spinning the wheel don’t you?",
			"Hmm... How long is your lunch time again?",
			"Look! Your boss is behind you!",
			"Seriously, I think you are not hungry yet.",
			"Sure, we got whole day to spin the wheel.",
			"Please do not abuse the wheel. Decide already!",
			"I think you need a manual to decide what to eat.",
			"Lunch time is almost over. You sure you can finish lunch in half an hour?",
			"Row row row your boat... oh you're still here?",
			"Hurry decide! Scrumptious meal awaits!"};
	/**
	 * True for the whole spin animation. It blocks new flings and makes late location and search
	 * callbacks drop their results.
	 */
	private boolean lockedRotate = false;
	/**
	 * Counts completed spins. Callbacks compare it with the value they captured, so only the
	 * latest spin's result is shown.
	 */
	private int countCycle = 0;
	
	
	/**
	 * Filled by Gson from the stored or server price list, so the field names must match the JSON
	 * keys.
	 */
	public class PriceRange{
		public String price_id ;
		public String price_value ;
	}
	
	// Contain text of wheel
	public List<MCuisine> cuisines = new ArrayList<MCuisine>();
	/**
	 * Filter options read in onActivityCreated and replaced by resetPriceRange after each search.
	 * priceRange is an index into this list.
	 */
	private List<PriceRange> lstPriceRange = new ArrayList<FoodieWheelFragment.PriceRange>();
	/**
	 * Makes a new wheel view for the current COUNT_ARC and size, centred in main. It releases any
	 * media player left from an earlier build before creating a new one.
	 */
	private void intialize(int size){

		wheelView = new FoodieWheelView(mContext,COUNT_ARC,size);
		wheelView.setCountArc(COUNT_ARC);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity=Gravity.CENTER ;
		wheelView.setLayoutParams(lp);
		if(soundWheel != null){
			soundWheel.release();
		}
		soundWheel = MediaPlayer.create(mContext, R.raw.wheel);
		soundWheel.setVolume(100, 100);
	}
	/**
	 * Shows the spinner and requests the cuisine list. getListener then appends the parsed list
	 * and builds the wheel, and getErrorListener only hides the spinner and shows a toast.
	 */
	public void getCuisines(){
		showProgressBar(true);
		SoshiokVolley.getSfClient().
		getCuisines(getListener(), getErrorListener());	
	}
	private Response.Listener<JSONObject> getListener() {

		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				showProgressBar(false);
				List<MCuisine> cuisinesTmp = DataParsingController.parseCuisinesArrayData(json);
				cuisines.addAll(cuisinesTmp);			
				showMainContent();
			}
		};
	}
	
	private Response.ErrorListener getErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError err) {
				showProgressBar(false);
				ToastUtility.showToastWithImage(mContext, -1, "Cannot load data. Please check your connection.", Toast.LENGTH_SHORT);
				
			}
		};
	}
	
	/**
	 * Inflates the layout and hides the wheel parts until data arrives. The filter content is put
	 * into the right sliding menu here, so the Filter action can open it later.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Track entering the Foodie Wheel
		NetRating.trackingEvent("Enter Foodie_Wheel_View", mContext);
		
		setHasOptionsMenu(true);
		View view = inflater.inflate(sg.peltetia.soshiok_android.R.layout.fragment_foodie_wheel, container, false);
		
		findViews(view);
		setContentForRightMenu("RMENU_FILTER_WHEEL");
		return view;
	}
	/**
	 * Checking for item 0 first keeps the Filter action from being added again each time the menu
	 * is prepared.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if(menu.findItem(0) == null){
			menu.add(0, 0, 0, "Filter")
					.setIcon(R.drawable.icon_menu_filter)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// "Filter" opens the right menu, which setContentForRightMenu filled with the filter.
		if (item.getItemId() == 0) {
			getSlidingMenu().showSecondaryMenu(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Loads the price ranges as JSON from preferences. On the first run the string resource
	 * defaults are written back, so the key is always present afterwards.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showCustomActionBar("Foodie Wheel", null, null);
		settingSlingMenu(0);
		
		prefs = AppSharedPreferences.getAppSharedPrerences(mContext);
		editor = prefs.edit();
		
		Gson gson = new Gson();
		String json = prefs.getString("list_price_range", "");
		if(TextUtils.isEmpty(json)){
			json = getString(R.string.price_range_defaults);
			editor.putString("list_price_range", json);
			editor.commit();
		}
		Log.d(TAG, json);
		//Set the values
		PriceRange[] prices = gson.fromJson(json, PriceRange[].class);
		lstPriceRange = new ArrayList<PriceRange>(Arrays.asList(prices));
		// Back from the restaurant detail the view is a new one: the wheel is built on it again,
		// unturned, as showMainContent puts the selected slot back under the needle.
		if(cuisines.size() != 0){
			startAngle = 0;
			showMainContent();
		}
	}
	/**
	 * With no cuisines loaded this starts the fetch. With cuisines already loaded it only shows
	 * the wheel parts again, since onActivityCreated has already rebuilt the wheel.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(cuisines.size() == 0){
			getCuisines();
		}else{
			wheelRoof.setVisibility(View.VISIBLE);
			main.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(soundWheel != null){
			soundWheel.release();			
		}
	}
	/**
	 * The wheel side is 95% of the display width, and every later size (glossy, needle, label
	 * radius) is derived from it. All wheel parts start hidden until showMainContent runs.
	 */
	private void findViews(View view){
		Display mdisp = getActivity().getWindowManager().getDefaultDisplay();
		int maxX = mdisp.getWidth();
		SIZE_OF_FOODIE_WHELL = (int) (maxX * 0.95);
		layoutAds = (LinearLayout) view.findViewById(R.id.layout_ads);
		main = (FrameLayout) view.findViewById(R.id.main);
		needle = (FrameLayout) view.findViewById(R.id.needle);
		wheelRoof = (RelativeLayout) view.findViewById(R.id.wheelRoof);
		loadingProgress = (ProgressBar) view.findViewById(R.id.loadingProgress);
		ivCenterWheel = (ImageView) view.findViewById(R.id.ivCenterWheel);
		btnRestaurantSelected = (Button) view.findViewById(R.id.btnRestaurantSelected);
		wheelRoof.setVisibility(View.GONE);
		main.setVisibility(View.INVISIBLE);
		needle.setVisibility(View.INVISIBLE);
		btnRestaurantSelected.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.GONE);
		ivCenterWheel.setVisibility(View.GONE);
		btnRestaurantSelected.setOnClickListener(this);
		animDownIn = AnimationUtils.loadAnimation(mContext, R.anim.slide_down_in_slow);	
	}
	public void showMainContent(){
		// More than 20 cuisines gives 20 slots. Otherwise the count is two thirds of the list,
		// rounded down and made odd: for example 12 gives 8, then 9, and 20 gives 13. Only the
		// first COUNT_ARC cuisines appear on the wheel.
		if(cuisines.size() > 20){
			COUNT_ARC = 20;
		}else{
			COUNT_ARC = (cuisines.size() * 2) / 3;
			if(COUNT_ARC % 2 == 0){
				COUNT_ARC += 1;
			}
		}
		// Keep the selected slot inside the wheel's actual slot count
		selectedPos = COUNT_ARC / 2;
		wheelRoof.setVisibility(View.VISIBLE);
		// The wheel is only built when the roof's slide-down animation ends, so the views sizes
		// rely on are already laid out.
		animDownIn.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The wheel view is added before the labels, so the labels are drawn on top of it
				// and rotate with it inside main.
				intialize(SIZE_OF_FOODIE_WHELL);
				main.addView(wheelView);
				
				addRestaurantNameToWheel(cuisines);
				
				addFoddieWheelGlossy();
				addFoodieWheelNeedle();
				
				showViewWithAlphaAnimation(main);
				showViewWithAlphaAnimation(needle);
				showViewWithAlphaAnimation(ivCenterWheel);
				showButtonControl(btnRestaurantSelected);
				
				main.setDrawingCacheEnabled(true);
				
			}
		});
		// Starts the roof animation whose end listener builds the wheel.
		wheelRoof.startAnimation(animDownIn);
	}
	/**
	 * The glossy image covers the whole wheel in the non-rotating needle layer and takes the touch
	 * events, so flings are read in fixed screen space whatever the wheel's angle.
	 */
	public void addFoddieWheelGlossy(){
		
		ImageView ivGlossy = new ImageView(mContext);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity= Gravity.CENTER ;
		lp.width = SIZE_OF_FOODIE_WHELL;
		lp.height = SIZE_OF_FOODIE_WHELL;
		ivGlossy.setLayoutParams(lp);
		ivGlossy.setImageResource(R.drawable.wheel_glossy);
		ivGlossy.setScaleType(ScaleType.FIT_XY);
		needle.addView(ivGlossy);
		
		// The direction is set by the swipe direction and by the half of the wheel it crosses. For
		// example, swiping down on the left half (x below half the size) spins counterclockwise,
		// and swiping down on the right half spins clockwise.
		ivGlossy.setOnTouchListener(new OnFlingGestureListener() {
			
			@Override
			public void onTopToBottom(MotionEvent event) {
				//Get event.getX()
				if(lockedRotate == false){
					if(event.getX() < SIZE_OF_FOODIE_WHELL / 2){
						rotateCounterClockWhise();		
					}else{
						rotateClockWhise();
					}
				}
			}
			
			@Override
			public void onRightToLeft(MotionEvent event) {
				//Get event.getY()
				if(lockedRotate == false){
					if(event.getY() < SIZE_OF_FOODIE_WHELL / 2){
						rotateCounterClockWhise();		
					}else{
						rotateClockWhise();
					}
				}
			}
			
			@Override
			public void onLeftToRight(MotionEvent event) {
				//Get event.getY()
				if(lockedRotate == false){
					if(event.getY() > SIZE_OF_FOODIE_WHELL / 2){
						rotateCounterClockWhise();		
					}else{
						rotateClockWhise();
					}
				}
			}
			
			@Override
			public void onBottomToTop(MotionEvent event) {
				//Get event.getX()
				if(lockedRotate == false){
					if(event.getX() > SIZE_OF_FOODIE_WHELL / 2){
						rotateCounterClockWhise();		
					}else{
						rotateClockWhise();
					}
				}
			}
		});
	}
	/**
	 * The needle is a sixth of the wheel size. At 90 degrees cos is about 0 and sin is 1, so it is
	 * moved straight down by the radius to the bottom edge, the same place as slot COUNT_ARC / 2.
	 */
	public void addFoodieWheelNeedle(){
		ImageView ivNeedle = new ImageView(mContext);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity= Gravity.CENTER ;
		lp.width = SIZE_OF_FOODIE_WHELL / 6;
		lp.height = SIZE_OF_FOODIE_WHELL / 6;
		ivNeedle.setLayoutParams(lp);
		ivNeedle.setImageResource(R.drawable.needle);
		
		float angleDeg = 90.0f;
		float angleRad = (float) (angleDeg * Math.PI / 180.0);
		
		ViewHelper.setTranslationX(ivNeedle, SIZE_OF_FOODIE_WHELL / 2 * (float) Math.cos(angleRad));
		ViewHelper.setTranslationY(ivNeedle, SIZE_OF_FOODIE_WHELL / 2 * (float) Math.sin(angleRad));
		needle.addView(ivNeedle);
	}
	
	/*
	 * Rotate wheel random position of wheel follow clockwise
	 */
	public void randonPositionNextItemClockWhise() {
		
		// Chooses how many slots past ten full turns the spin goes, from 0 to COUNT_ARC - 1, and
		// turns that into degrees. For example, 20 slots and pos 5 gives 90 degrees.
		int pos = new Random().nextInt(100) % COUNT_ARC ;
		endAngle  = pos * (360.0f / COUNT_ARC);
		
		// A clockwise turn of pos slots brings the label pos slots earlier under the needle,
		// wrapping around. For example, with 20 slots, selectedPos 3 and pos 5, the result is 3 +
		// 20 - 5 = 18.
		if(selectedPos - pos >= 0 ){
			selectedPos -= pos;
		}else {
			selectedPos += COUNT_ARC - pos;
			if(selectedPos == COUNT_ARC){
				selectedPos = 0;
			}
		}
	}
	
	/*
	 * Rotate wheel random position of wheel follow anticlockwise
	 */
	public void randonPositionNextItemCounterClockWhise() {
		int pos = new Random().nextInt(100) % COUNT_ARC ;
		endAngle  = pos * (360.0f / COUNT_ARC);
		
		// A counterclockwise turn moves the index forward with wraparound: with 20 slots, 18 + 5 =
		// 23 becomes 3.
		if(selectedPos + pos >= COUNT_ARC){
			selectedPos = (selectedPos + pos) % COUNT_ARC;
		}else {
			selectedPos += pos;
		}
	}
	/**
	 * Each spin starts a new BackgroundSound task, which makes and releases its own player.
	 */
	public void playSound(){
		BackgroundSound playSound = new BackgroundSound();
		playSound.execute();
	}
	/**
	 * Order matters. The target slot and endAngle must be chosen before the animator reads
	 * endAngle, and selectedRestaurant is cleared so the still-clickable button does nothing
	 * during the spin.
	 */
	public void rotateClockWhise() {
		loadingProgress.setVisibility(View.GONE);
		hideButtonControl(btnRestaurantSelected);
		randonPositionNextItemClockWhise();
		
		selectedRestaurant = null;
		ObjectAnimator rotatorClockwhise = new ObjectAnimator();
		rotatorClockwhise.setTarget(main);
		rotatorClockwhise.setDuration(5000);
		// Runs from the current angle through 3600 degrees (ten full turns) plus endAngle over 5
		// seconds, slowing down toward the end.
		rotatorClockwhise.setFloatValues(startAngle,startAngle + 3600 + endAngle);
		rotatorClockwhise.setPropertyName("rotation");
		rotatorClockwhise.setInterpolator(new DecelerateInterpolator(2));
		rotatorClockwhise.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
				playSound();
				lockedRotate = true;
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				lockedRotate = false;
				countCycle++;
				// Stores the final angle so the next spin starts where this one stopped instead of
				// jumping back to zero. countCycle is raised first, so the request below records
				// this spin's number.
				startAngle = (startAngle + 3600 + endAngle);
				
				
				// Get detail result of wheel
				getSelectedRestaurantFromServer(cuisines.get(selectedPos).getId(),priceId,locationRange,ratingMin);
				
			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}
		});
		rotatorClockwhise.start();
		hideButtonControl(btnRestaurantSelected);
	}

	/**
	 * Mirror of rotateClockWhise. The angle goes down by ten turns plus endAngle, and selectedPos
	 * moves the other way.
	 */
	public void rotateCounterClockWhise() {
		loadingProgress.setVisibility(View.GONE);
		hideButtonControl(btnRestaurantSelected);
		randonPositionNextItemCounterClockWhise();
		selectedRestaurant = null;
		ObjectAnimator rotatorCounterClockWhise = new ObjectAnimator();
		rotatorCounterClockWhise.setTarget(main);
		rotatorCounterClockWhise.setDuration(5000);
		rotatorCounterClockWhise.setFloatValues(startAngle, startAngle - 3600 - endAngle);
		rotatorCounterClockWhise.setPropertyName("rotation");
		rotatorCounterClockWhise.setInterpolator(new DecelerateInterpolator(2));
		rotatorCounterClockWhise.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
				playSound();
				lockedRotate = true;
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				lockedRotate = false;
				countCycle++;
				// Keeps the running angle, which grows more negative with each counterclockwise
				// spin.
				startAngle = (startAngle - 3600 - endAngle);
				

				// Get detail result of wheel
				getSelectedRestaurantFromServer(cuisines.get(selectedPos).getId(),priceId,locationRange,ratingMin);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {

			}
		});
		rotatorCounterClockWhise.start();
		hideButtonControl(btnRestaurantSelected);
	}
	/**
	 * Only fades the alpha to 0. The button stays VISIBLE and can still be clicked, which onClick
	 * ignores while selectedRestaurant is null.
	 */
	public void hideButtonControl(Button btn){
		ObjectAnimator alphaHide = new ObjectAnimator();
		alphaHide.setTarget(btn);
		alphaHide.setDuration(200);
		alphaHide.setFloatValues(1.0f,0.0f);
		alphaHide.setPropertyName("alpha");
		alphaHide.start();
	}
	/**
	 * Visibility must be set before the fade, because the button starts as GONE after findViews.
	 */
	public void showButtonControl(Button btn){
		btn.setVisibility(View.VISIBLE);
		ObjectAnimator alphaShow = new ObjectAnimator();
		alphaShow.setTarget(btn);
		alphaShow.setDuration(200);
		alphaShow.setFloatValues(0.0f,1.0f);
		alphaShow.setPropertyName("alpha");
		alphaShow.start();
	}
	public void showViewWithAlphaAnimation(View view){
		view.setVisibility(View.VISIBLE);
		ObjectAnimator alphaShow = new ObjectAnimator();
		alphaShow.setTarget(view);
		alphaShow.setDuration(500);
		alphaShow.setFloatValues(0.0f,1.0f);
		alphaShow.setPropertyName("alpha");
		alphaShow.start();
	}
	/**
	 * Places one label per slot. Slot i sits at i * 360 / COUNT_ARC minus 90 degrees, so slot 0 is
	 * at the top and angles increase clockwise. With 20 slots, slot 10 lands at 90 degrees, under
	 * the needle.
	 */
	public void addRestaurantNameToWheel(List<MCuisine> pCuisines){		
		for(int i = 0 ; i< COUNT_ARC ; i++){
			TextView v = new TextView(mContext);
			v.setText(pCuisines.get(i).getType());
			v.setTextColor(Color.WHITE);
			v.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
			v.setTextSize(TEXT_SIZE);
			v.setGravity(Gravity.CENTER);
			v.setBackgroundColor(Color.TRANSPARENT);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			v.setLayoutParams(lp);
			
			float angleDeg = (i * 360.0f / COUNT_ARC) - 90.0f;
			float angleRad = (float) (angleDeg * Math.PI / 180.0);
			// The label's centre sits at the radius minus the text's width and 20 px, so longer
			// names are pulled toward the centre and stay inside the rim.
			OFFSET_FROM_CENTER = (SIZE_OF_FOODIE_WHELL / 2 - (getWidthString(pCuisines.get(i).getType()) + 20));
			ViewHelper.setTranslationX(v, OFFSET_FROM_CENTER * (float) Math.cos(angleRad));
			ViewHelper.setTranslationY(v, OFFSET_FROM_CENTER * (float) Math.sin(angleRad));
			// Turns each label to the same angle as its position, so the text runs along the
			// radius.
			ViewHelper.setRotation(v, 0 + angleDeg);
			main.addView(v);
		}
	}
	
	/**
	 * Measures the text in pixels at the same sp size the labels use: TEXT_SIZE is scaled by
	 * scaledDensity, as TextView.setTextSize(float) does.
	 */
	public float getWidthString(String str){
		Paint paint = new Paint();
		paint.setTextSize(TEXT_SIZE * mContext.getResources().getDisplayMetrics().scaledDensity);
		return paint.measureText(str);
	}
	/**
	 * Opens the detail only when a search result has been chosen for the finished spin.
	 */
	@Override
	public void onClick(View v) {
		if(selectedRestaurant != null){
			goToWhereToEat(selectedRestaurant.restaurant_id);
		}
	}
	
	public void getSelectedRestaurantFromServer(final String pCuisineId, final String pPriceId, final String pRange, final String pRating){
		
		// countCycle has already been raised for this spin, so the popup appears after spins 3, 6,
		// 9 and so on.
		if(countCycle%3==0){
			showPopupMessage();
		}
		
		loadingProgress.setVisibility(View.VISIBLE);
		// Captures this spin's number. If the location arrives after another spin has started or
		// ended, it is dropped and no search is sent.
		final int cycle = countCycle;
		
		LocationUtility locationUtil = new LocationUtility(mContext);
		locationUtil.setLocationInterface(new LocationUtility.LocationInterface() {
			
			@Override
			public void locationCallback(double plattitude, double plongtitude) {
				if(cycle != countCycle || lockedRotate){
					return;
				}
				// Search restaurants around the user's location
				searchingRestaurant(String.valueOf(plattitude), String.valueOf(plongtitude),pCuisineId,pPriceId,pRange,pRating);
			}
		});
		locationUtil.getUserLocation();
		
	}
	
	



	/**
	 * Does nothing once the fragment is detached. The popup is sized from the display and anchored
	 * on the wheel's main layer.
	 */
	public void showPopupMessage() {
		
		if(getActivity() != null){
			
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Random random  = new Random();
			int posMess = random.nextInt(alarmMessage.length);	
			
			View view = LayoutInflater.from(mContext).inflate(R.layout.popup_alarm_message, null, false);
			new AlarmMessagePopup(alarmMessage[posMess], display.getWidth(), display.getHeight(), view, main);
			
		}
		
	}
	/**
	 * Sends the search with the user's coordinates, the selected cuisine and the filters, and
	 * shows one random result on the button.
	 */
	public void searchingRestaurant(String plattitude,String plongtitude,String pCuisineId,String pPriceId,String pRange,String pRating){
		AQuery aq = new AQuery(mContext);
		// Checked again in the callback, because a new spin may finish while this request is still
		// in flight.
		final int requestCycle = countCycle;
		String url = "http://203.0.113.10/api/public/restaurant/foodiewheel";
		Map<String, String> params = new HashMap<String, String>();		
		params.put("latitude", plattitude);
		params.put("longitude", plongtitude);
		params.put("cuisine_id", pCuisineId);
		// The price id comes from the list entry at index priceRange, not from pPriceId.
		params.put("price_id", lstPriceRange.get(priceRange).price_id);
		params.put("location_range", pRange);
		params.put("rating_min", pRating);
		params.put("per_page", perPage);
		params.put("page", page);
		
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){

			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				if(requestCycle != countCycle || lockedRotate){
					return;
				}
				if(status.getCode() == 200){
					try {
						
						// If "data" is missing, the exception skips to the catch block, which
						// shows the no-restaurant toast because selectedRestaurant is still null
						// there.
						String data = object.getString("data");
						selectedRestaurant = randomRestaurant(data);
						if(selectedRestaurant != null){
							btnRestaurantSelected.setText(selectedRestaurant.restaurant_name);
							showButtonControl(btnRestaurantSelected);	
							loadingProgress.setVisibility(View.GONE);
						}else{
							ToastUtility.showToastWithImage(mContext, -1, "No Nearly Restaurant", Toast.LENGTH_SHORT);
							loadingProgress.setVisibility(View.GONE);
						}
						// Read after the restaurant is shown, so a missing price list only hides
						// the spinner in the catch block, with no toast.
						String price_range = object.getString("price_range");
						resetPriceRange(price_range);
					} catch (JSONException e) {
						loadingProgress.setVisibility(View.GONE);
						if(selectedRestaurant == null){
							ToastUtility.showToastWithImage(mContext, -1, "No Nearly Restaurant", Toast.LENGTH_SHORT);
						}
						e.printStackTrace();
						
					}
					
				}else{
					loadingProgress.setVisibility(View.GONE);
				}
			}
			
		});
		
	}
	
	/**
	 * Replaces the whole filter list with the server's list and saves it, so onActivityCreated
	 * reads the newest list next time.
	 */
	public void resetPriceRange(String priceRange) throws JSONException{
		Gson gson = new GsonBuilder().serializeNulls().create();
		lstPriceRange.clear();
		
		// Throws JSONException if the string is not a JSON array, after lstPriceRange has already
		// been cleared.
		JSONArray jsonArr = new JSONArray(priceRange);
		for(int i = 0 ; i < jsonArr.length() ; i++){
			PriceRange pr = gson.fromJson(jsonArr.getJSONObject(i).toString(), PriceRange.class);
			lstPriceRange.add(pr);
		}
		
		editor.putString("list_price_range", gson.toJson(lstPriceRange));
		editor.commit();
	}
	/**
	 * Filled by Gson from the search results, so the field names must match the JSON keys.
	 */
	public class RestaurantBasicInfo{
		public String restaurant_id;
		public String restaurant_name;
		public String branch_address;
	}
	
	/**
	 * Returns null when data parses to null or to an empty array. Otherwise each entry has the
	 * same chance of being picked.
	 */
	public RestaurantBasicInfo randomRestaurant(String data){
		RestaurantBasicInfo info = null;
		Gson gson = new GsonBuilder().serializeNulls().create();
		RestaurantBasicInfo[] restaurants = gson.fromJson(data, RestaurantBasicInfo[].class);
		if(restaurants != null && restaurants.length != 0){
			
			Random r = new Random();
			int pos = r.nextInt(restaurants.length) % restaurants.length;
			info = restaurants[pos];
		}
		return info;
	}
	/**
	 * Go to where to eat detail from restaurant id
	 * @param ids restaurant id
	 */
	private void goToWhereToEat(String ids) {
		// Loads the full restaurant by id and opens its detail. An empty result opens nothing, and
		// a failure shows the same connection toast as the cuisine load.
		SoshiokVolley.getSfClient().
				getRestaurantById(ids, new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject json) {
				List<MRestaurant> lstTemp = DataParsingController.parseRestaurantsArrayData(json);
				if (!lstTemp.isEmpty()) {
					MRestaurant mRestaurant = lstTemp.get(0);
					WTERestaurantDetailFragment  wteRestaurantDetailFragment = new WTERestaurantDetailFragment(mRestaurant);
					switchContent(wteRestaurantDetailFragment, true);
				}
			}
		}, getErrorListener());
	}
	public int getPriceRange() {
		return priceRange;
	}

	public void setPriceRange(int priceRange) {
		this.priceRange = priceRange;
	}

	/**
	 * Background sound for the spinning wheel
	 */
	public class BackgroundSound extends AsyncTask<Void, Void, Void> {

	    /**
	     * Each task owns one player, created in doInBackground and released in onPostExecute.
	     */
	    private MediaPlayer player;

	    @Override 
	    protected Void doInBackground(Void... params) {
	    	player = MediaPlayer.create(mContext, R.raw.wheel);
			player.setVolume(100, 100);
	        player.setLooping(true);
	        // start is called ten times with sleeps of 50, 100, up to 500 ms, 2750 ms in all.
	        // Looping keeps the sound playing until onPostExecute releases the player, which is
	        // before the 5-second spin ends.
	        for (int i = 0; i < 10; ++i) {
	            try {
					Thread.sleep(i * 50 + 50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	            player.start();
	           }
	        return null;
	    }

	   @Override
	   protected void onPostExecute(Void result) {
	      super.onPostExecute(result);
	      if(player != null){
	    	  player.release();
	      }
	   }     
	}

}
