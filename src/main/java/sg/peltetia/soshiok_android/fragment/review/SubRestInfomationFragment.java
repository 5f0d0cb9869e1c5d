package sg.peltetia.soshiok_android.fragment.review;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Response;

import java.util.Collections;

import org.json.JSONArray;

import sg.peltetia.soshiok_android.R;
import sg.peltetia.soshiok_android.activity.ContentActivity;
import sg.peltetia.soshiok_android.base.SoshiokException;
import sg.peltetia.soshiok_android.fragment.base.BaseFragment;
import sg.peltetia.soshiok_android.fragment.webcontrol.RestaurantMapFragment;
import sg.peltetia.soshiok_android.fragment.webcontrol.WebviewFragment;
import sg.peltetia.soshiok_android.model.MRestaurant;
import sg.peltetia.soshiok_android.model.MReview;
import sg.peltetia.soshiok_android.networking.NetRating;
import sg.peltetia.soshiok_android.networking.SoshiokVolley;
import sg.peltetia.soshiok_android.utility.FontUtility;
import sg.peltetia.soshiok_android.utility.TextRefineUtil;

/**
 * The restaurant section of a review's sub view: name and cuisines, address (opens the map when
 * the review screen has found its map position), phone (opens the dialer), website, opening hours,
 * average bill and rating. Rows without a value are hidden.
 */
@SuppressLint("ValidFragment")
public class SubRestInfomationFragment extends BaseFragment implements View.OnClickListener {
	private MReview review;
	private TextView tvName, tvAddress, tvPhone, tvWebsite, tvOpeningHours, tvAverage;
	private RatingBar ratingBar;

	public SubRestInfomationFragment() {
	}

	public SubRestInfomationFragment(MReview review) {
		this.review = review;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && review == null) {
			review = (MReview) savedInstanceState.getSerializable("review");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("review", review);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		NetRating.trackingEvent("Enter Reviews_Restaurant_Info_View " + review.getTitle(), mContext);
		View view = inflater.inflate(R.layout.review_subsection_restaurant, container, false);
		tvName = (TextView) view.findViewById(R.id.tvResName);
		tvAddress = (TextView) view.findViewById(R.id.tvResAddress);
		tvPhone = (TextView) view.findViewById(R.id.tvResPhone);
		tvWebsite = (TextView) view.findViewById(R.id.tvResWebsite);
		tvOpeningHours = (TextView) view.findViewById(R.id.tvResOpeningHours);
		tvAverage = (TextView) view.findViewById(R.id.tvResAverage);
		ratingBar = (RatingBar) view.findViewById(R.id.ratingRestaurant);
		tvName.setTypeface(FontUtility.get(mContext, "Roboto-Bold.ttf"));
		tvAddress.setOnClickListener(this);
		tvPhone.setOnClickListener(this);
		tvWebsite.setOnClickListener(this);
		fillData();
		return view;
	}

	private void fillData() {
		final MRestaurant restaurant = review.getRestaurant();
		String cuisineType = "";
		for (int i = 0; i < restaurant.getListCuisineType().size(); i++) {
			cuisineType += (i == 0 ? "" : ", ") + restaurant.getListCuisineType().get(i).getCuisineTypeName();
		}
		String name = TextRefineUtil.refineString(restaurant.getName());
		tvName.setText(TextRefineUtil.generateSpannableString(mContext, name + "\n" + cuisineType, name, cuisineType),
				TextView.BufferType.SPANNABLE);
		setRow(tvAddress, getString(R.string.address), restaurant.getAddress());
		setRow(tvPhone, getString(R.string.sub_rest_phone), restaurant.getPhoneNumber());
		setRow(tvWebsite, getString(R.string.sub_rest_website), restaurant.getWebsiteUrl());
		setRow(tvOpeningHours, getString(R.string.openning_hour), restaurant.getOpenningHours());
		setRow(tvAverage, getString(R.string.average_bill), restaurant.getPriceRange());
		// The rating is the presenter's, as on the restaurant's Where to Eat page.
		SoshiokVolley.getVnvClient().getPresenterInforFromPeltetia(mContext, "where_to_eat", restaurant.getId(),
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray json) {
						try {
							MRestaurant.mergeVnvRestaurantInfo(Collections.singletonList(restaurant), json);
							ratingBar.setRating(restaurant.getRating());
						} catch (SoshiokException e) {
							e.printStackTrace();
						}
					}
				}, null);
	}

	private void setRow(TextView row, String label, String value) {
		if (TextUtils.isEmpty(value) || value.equals(getString(R.string.text_null))) {
			row.setVisibility(View.GONE);
		} else {
			row.setVisibility(View.VISIBLE);
			row.setText(TextRefineUtil.generateSpannableString(mContext, label + "\n" + value, label, value),
					TextView.BufferType.SPANNABLE);
		}
	}

	@Override
	public void onClick(View v) {
		MRestaurant restaurant = review.getRestaurant();
		if (v == tvAddress) {
			if (!TextUtils.isEmpty(restaurant.getGeometryX())) {
				switchContent(new RestaurantMapFragment(restaurant.getGeometryX(), restaurant.getGeometryY(), review, "review"), true);
			}
		} else if (v == tvPhone) {
			ContentActivity.setOnAdPresentScreen(true);
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + restaurant.getPhoneNumber())));
		} else if (v == tvWebsite) {
			String url = restaurant.getWebsiteUrl();
			if (!url.startsWith("http")) {
				url = "http://" + url;
			}
			switchContent(new WebviewFragment(url, TextRefineUtil.refineString(restaurant.getName())), true);
		}
	}
}
