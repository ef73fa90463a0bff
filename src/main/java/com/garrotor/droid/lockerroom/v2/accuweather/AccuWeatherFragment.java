/*
 * Shows cached AccuWeather data held by the application's CAPI object as a swipeable pager,
 * followed by a column of links that open AccuWeather mobile pages in BrowserActivity. Page 0 of
 * the pager is current conditions and each later page is one forecast day. refreshData asks CAPI
 * to load data with this fragment as the callback. onWeatherDataReady or onWeatherDataFailed then
 * attaches the adapter and calls refreshView, which rebuilds every page from whatever is cached at
 * that moment. The isLandscape flag, captured when the view is created, decides the pager size and
 * where each page draws its weather background.
 */
package com.garrotor.droid.lockerroom.v2.accuweather;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.BrowserActivity;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;
import com.garrotor.droid.lockerroom.v2.weather.VerveWeatherFragment;
import com.garrotor.droid.lockerroom.v2.weather.WeatherActivity;

import java.util.Date;

public class AccuWeatherFragment extends VerveWeatherFragment {
	private TextView emptyView;
	private ViewPager forecastPager;
	private ForecastPagerAdapter forecastAdapter;
	/**
	 * Read on each view creation and used as the first %s of every URL template below.
	 */
	private String apiKey;
	
	/**
	 * Both arrows are hidden while the pager is being dragged or settling, and are recomputed by
	 * updateArrowVisibility once it is idle.
	 */
	private ImageView arrowLeft;
	private ImageView arrowRight;
	
    /**
     * Each template takes the api key first and the city id second, in String.format order. For
     * example, key K and city id 123 give forecast.aspx?p=K&loc=cityId:123.
     */
    private static String forecastUrl = "http://www.accuweather.com/m/forecast.aspx?p=%s&loc=cityId:%s";
    private static String radarUrl = "http://www.accuweather.com/m/radar.aspx?p=%s&loc=cityId:%s";
    private static String animatedRadarUrl = "http://www.accuweather.com/m/radar.aspx?p=%s&anim=1&loc=cityId:%s";
    private static String stormUrl = "http://www.accuweather.com/m/storm.aspx?p=%s&loc=cityId:%s";
    private static String newsUrl = "http://www.accuweather.com/m/news.aspx?p=%s&loc=cityId:%s";
    
    /**
     * Fixed at view creation, so a rotation only takes effect when the view is inflated again.
     */
    private boolean isLandscape;
	
	@Override
	public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		apiKey = VerveApplication.getInstance().getCAPI().getAccuWeatherBlock().getApiKey();
		
		View view = inflater.inflate(R.layout.accuweather_screen, null);
		
		isLandscape = (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		
		progressContainer = view.findViewById(R.id.progressContainer);
		contentContainer = view.findViewById(R.id.contentContainer);
		emptyView = (TextView) view.findViewById(R.id.forecastEmpty);
		
		LinearLayout forecastContainer = (LinearLayout)view.findViewById(R.id.forecastContainer);	
		// This is the same view as contentContainer, cast to ScrollView. setOffsets pads and
		// scrolls it.
		forecastScrollView = (ScrollView) view.findViewById(R.id.contentContainer);
		
		arrowLeft = (ImageView) view.findViewById(R.id.forecastArrowLeft);
		arrowRight = (ImageView) view.findViewById(R.id.forecastArrowRight);
		
		forecastPager = (ViewPager)view.findViewById(R.id.forecastPager);
		forecastPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {			
			@Override
			public void onPageSelected(int position) {}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// ViewPager.SCROLL_STATE_IDLE is 0, so arrows are restored only when the pager
				// comes to rest.
				if (state == 0){
					updateArrowVisibility();
				}
				else{
					hideArrows();
				}
			}
		});
		// The adapter is created here but only attached in onVResume or in the data callbacks, so
		// the pager stays empty until one of those runs.
		forecastAdapter = new ForecastPagerAdapter();
		
		// In landscape a divider is added before the links so it sits between the pager area and
		// the link list.
		if (isLandscape){
			// forecast/links divider
			View forecastDivider = inflater.inflate(R.layout.accuweather_link_divider, forecastContainer, false);
			forecastContainer.addView(forecastDivider);
		}
		
		// add links
		View link1 = inflater.inflate(R.layout.accuweather_link_item, null);
		((TextView)link1.findViewById(R.id.link_title)).setText(R.string.accu_weather_change_location);
		link1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = AccuWeatherLocationActivity.createIntent(getActivity());
				// 1325 must match the request code checked in onVActivityResult, or a location
				// change won't trigger a reload.
				startActivityForResult(intent, 1325);
			}
		});
		// Only portrait gets 9dp of extra top padding on the first link.
		if (!isLandscape){
			link1.setPadding(link1.getPaddingLeft(), link1.getPaddingTop() + VerveUtils.pixFromDip(9, getActivity()), link1.getPaddingRight(), link1.getPaddingBottom());
		}
		
		View link2 = inflater.inflate(R.layout.accuweather_link_item, null);
		((TextView)link2.findViewById(R.id.link_title)).setText(R.string.accu_weather_extended_forecast);
		link2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no cached data, awd is null and getLocalCityId throws. The
				// NullPointerException is caught, so the tap does nothing.
				try{
					AccuWeatherData awd = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData();
					String accuId = awd.getLocalCityId();
					Intent intent = BrowserActivity.createIntent(getResources().getString(R.string.accu_weather_extended_forecast), String.format(forecastUrl, apiKey, accuId), getActivity());
					getActivity().startActivity(intent);
				}
				catch(NullPointerException e){}
			}
		});
		
		View link3 = inflater.inflate(R.layout.accuweather_link_item, null);
		((TextView)link3.findViewById(R.id.link_title)).setText(R.string.accu_weather_radar);
		link3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					AccuWeatherData awd = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData();
					String accuId = awd.getLocalCityId();
					Intent intent = BrowserActivity.createIntent(getResources().getString(R.string.accu_weather_radar), String.format(radarUrl, apiKey, accuId), getActivity());
					getActivity().startActivity(intent);
				}
				catch(NullPointerException e){}
			}
		});
		
		View link4 = inflater.inflate(R.layout.accuweather_link_item, null);
		((TextView)link4.findViewById(R.id.link_title)).setText(R.string.accu_weather_animated_radar);
		link4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					AccuWeatherData awd = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData();
					String accuId = awd.getLocalCityId();
					Intent intent = BrowserActivity.createIntent(getResources().getString(R.string.accu_weather_animated_radar), String.format(animatedRadarUrl, apiKey, accuId), getActivity());
					getActivity().startActivity(intent);
				}
				catch(NullPointerException e){}
			}
		});
		
		View link5 = inflater.inflate(R.layout.accuweather_link_item, null);
		((TextView)link5.findViewById(R.id.link_title)).setText(R.string.accu_weather_severe_weather);
		link5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					AccuWeatherData awd = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData();
					String accuId = awd.getLocalCityId();
					Intent intent = BrowserActivity.createIntent(getResources().getString(R.string.accu_weather_severe_weather), String.format(stormUrl, apiKey, accuId), getActivity());
					getActivity().startActivity(intent);
				}
				catch(NullPointerException e){}
			}
		});
		
		View link6 = inflater.inflate(R.layout.accuweather_link_item, null);
		((TextView)link6.findViewById(R.id.link_title)).setText(R.string.accu_weather_weather_news_info);
		link6.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					AccuWeatherData awd = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData();
					String accuId = awd.getLocalCityId();
					Intent intent = BrowserActivity.createIntent(getResources().getString(R.string.accu_weather_weather_news_info), String.format(newsUrl, apiKey, accuId), getActivity());
					getActivity().startActivity(intent);
				}
				catch(NullPointerException e){}
			}
		});
		
		//add link views
		
		forecastContainer.addView(link1);
		forecastContainer.addView(link2);
		forecastContainer.addView(link3);
		forecastContainer.addView(link4);
		forecastContainer.addView(link5);
		forecastContainer.addView(link6);
		
		// This must run after all links are added, because in landscape the pager height is taken
		// from the measured height of this container.
		sizeForecastPager(forecastContainer);
		// scrollableOffset comes from the superclass and becomes the top padding of the scroll
		// view.
		setOffsets(scrollableOffset);
		
		return view;
	}
	
	
	/**
	 * Sets an explicit pager size. Portrait example: a 1080px screen at density 3 makes 9dp equal
	 * 27px, so width = 1080 - 54 = 1026 and height = (int)(1026 * 0.49) = 502. In landscape the
	 * pager takes 52% of the screen minus 44dp of padding, and its height equals the measured
	 * height of the link column.
	 */
	private void sizeForecastPager(View forecastContainer){
		int padding;
		int width;
		if (isLandscape){
			padding = VerveUtils.pixFromDip(22, getActivity());			 
			width = (int)(VerveUtils.getScreenWidth(getActivity()) * 0.52); //make left element 52% of screen width
		}
		else{
			padding = VerveUtils.pixFromDip(9, getActivity());
			width = VerveUtils.getScreenWidth(getActivity());
		}
		width -= (2 * padding);
		int height;
		if (isLandscape){
			// A height spec of 0 is UNSPECIFIED with size 0, so the container reports its natural
			// height at the remaining width.
			forecastContainer.measure(View.MeasureSpec.makeMeasureSpec(VerveUtils.getScreenWidth(getActivity())-width, View.MeasureSpec.EXACTLY), 0);
			height = forecastContainer.getMeasuredHeight();
		}
		else{
			height = (int) (width * 0.49);
		}
		
		// The pager's parent is assumed to be a FrameLayout. That frame gets layout params
		// matching its own parent's type; any other parent type keeps its existing params.
		FrameLayout pagerFrame = (FrameLayout)forecastPager.getParent();
		forecastPager.setLayoutParams(new FrameLayout.LayoutParams(width, height));
			if (pagerFrame.getParent() instanceof LinearLayout){
				pagerFrame.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			}
			else if (pagerFrame.getParent() instanceof RelativeLayout){
				pagerFrame.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			}		
	
		
		// Posting defers making the pager visible until after the views handle the new layout
		// params.
		forecastPager.post(new Runnable() {
			@Override
			public void run() {
				forecastPager.setVisibility(View.VISIBLE);
			}
		});
	}

	
	/**
	 * Maps page 0 to current conditions and page n to forecast day n - 1. Every page reads the
	 * cached data directly rather than holding its own copy.
	 */
	private class ForecastPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Five forecast days give 6 pages; no cached data gives 0 pages.
			return VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData() != null ? VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData().getForecastDays().size() + 1 : 0;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes notifyDataSetChanged destroy and re-create every page,
			// which is how refreshView shows new data.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		/**
		 * No state is saved, so after recreation the pages are rebuilt from the cache.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}
		

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view;
			if (position == 0){
				view = createCurrentConditionsView();
			}
			else{
				view = createDayView(position - 1);
			}
			container.addView(view);
			return view;
		}
		
		/**
		 * Returns the bare inflated layout if no data is cached. In portrait the weather
		 * background goes on dayContainer; in landscape it goes on the croppedBackground image
		 * instead.
		 */
		private View createCurrentConditionsView(){
			View view = getActivity().getLayoutInflater().inflate(R.layout.accuweather_forecast_item, null);
			AccuWeatherData awd = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData();
			if (awd != null){
				RelativeLayout dayContainer = (RelativeLayout) view.findViewById(R.id.dayContainer);
				if (!isLandscape){
					// setBackground exists only from API 16, so older versions use the deprecated
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT < 16) {
						dayContainer.setBackgroundDrawable(VerveUtils.getAccuWeatherBG(awd.getCurrentCondWeatherIcon(),  awd.isCurrentCondDaylight(), getActivity()));					
					} else {
						dayContainer.setBackground(VerveUtils.getAccuWeatherBG(awd.getCurrentCondWeatherIcon(),  awd.isCurrentCondDaylight(), getActivity()));
					}
				}
				
				// Tapping the page opens the same extended-forecast page as the second link.
				dayContainer.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try{
							AccuWeatherData awd = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData();
							String accuId = awd.getLocalCityId();
							Intent intent = BrowserActivity.createIntent(getResources().getString(R.string.accu_weather_extended_forecast), String.format(forecastUrl, apiKey, accuId), getActivity());
							getActivity().startActivity(intent);
						}
						catch(NullPointerException e){}
					}
				});
				
				if (isLandscape){
					ImageView cropped = (ImageView) view.findViewById(R.id.croppedBackground);
					cropped.setImageDrawable(VerveUtils.getAccuWeatherBG(awd.getCurrentCondWeatherIcon(),  awd.isCurrentCondDaylight(), getActivity()));
					cropped.setVisibility(View.VISIBLE);
				}
				
				((TextView)view.findViewById(R.id.textCityName)).setText(awd.getLocalCity() != null ? awd.getLocalCity() : "");
				((TextView)view.findViewById(R.id.textDay)).setText(R.string.accu_weather_right_now);
				((ImageView)view.findViewById(R.id.imgForecast)).setImageDrawable(VerveUtils.getAccuWeatherBigIcon(awd.getCurrentCondWeatherIcon(), getActivity()));
				((TextView)view.findViewById(R.id.textTemperature)).setText(String.format(getResources().getString(R.string.accu_weather_temperature), awd.getCurrentCondTemperature()));
				((TextView)view.findViewById(R.id.textWeather)).setText(awd.getCurrentCondWeatherText() != null ? awd.getCurrentCondWeatherText().toUpperCase() : "");
				TextView windView = ((TextView)view.findViewById(R.id.textWind));
				// Wind text is set only when both direction and speed units are present; otherwise
				// the layout's default text remains.
				if (awd.getCurrentCondWindDirection() != null && awd.getUnitsSpeed() != null) {
					windView.setText(String.format(getResources().getString(R.string.accu_weather_wind), awd.getCurrentCondWindDirection(), awd.getCurrentCondWindSpeed(), awd.getUnitsSpeed().toLowerCase()));
				}
				((TextView)view.findViewById(R.id.textHumidity)).setText(awd.getCurrentCondHumidity() != null ? String.format(getResources().getString(R.string.accu_weather_humidity), awd.getCurrentCondHumidity()) : "");
			}
			
			return view;
		}
		
		private View createDayView(int itemIndex){
			View view = getActivity().getLayoutInflater().inflate(R.layout.accuweather_forecast_item, null);
			AccuWeatherData awd = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData();
			if (awd != null){
				// itemIndex is position - 1, so getCount's +1 keeps it within the forecast list
				// while the cache is unchanged.
				final AccuWeatherForecastDay day = awd.getForecastDays().get(itemIndex);
				if (day != null){
					RelativeLayout dayContainer = (RelativeLayout) view.findViewById(R.id.dayContainer);
					if (!isLandscape){
						if (Build.VERSION.SDK_INT < 16) {
							// Day pages always use the daytime forecast icon with daylight set to
							// true.
							dayContainer.setBackgroundDrawable(VerveUtils.getAccuWeatherBG(day.getDayTimeForecast().getWeatherIcon(), true, getActivity()));					
						} else {
							dayContainer.setBackground(VerveUtils.getAccuWeatherBG(day.getDayTimeForecast().getWeatherIcon(), true, getActivity()));
						}
					}
					
					dayContainer.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try{
								AccuWeatherData awd = VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData();
								String accuId = awd.getLocalCityId();
								Intent intent = BrowserActivity.createIntent(getResources().getString(R.string.accu_weather_extended_forecast), String.format(forecastUrl, apiKey, accuId), getActivity());
								getActivity().startActivity(intent);
							}
							catch(NullPointerException e){}
						}
					});
					
					if (isLandscape){
						ImageView cropped = (ImageView) view.findViewById(R.id.croppedBackground);
						cropped.setImageDrawable(VerveUtils.getAccuWeatherBG(day.getDayTimeForecast().getWeatherIcon(), true, getActivity()));
						cropped.setVisibility(View.VISIBLE);
					}
					
					((TextView)view.findViewById(R.id.textCityName)).setText(awd.getLocalCity() != null ? awd.getLocalCity() : "");
					
					// Both dates are moved to local midnight with the deprecated Date setters.
					// Milliseconds are not reset, but integer division by 1000 below drops them.
					Date today = new Date();
					today.setHours(0);
					today.setMinutes(0);
					today.setSeconds(0);
					Date obsDate = new Date(day.getObsDate().getTime());
					obsDate.setHours(0);
					obsDate.setMinutes(0);
					obsDate.setSeconds(0);
					// Seconds between the two midnights divided by 86400 and rounded; tomorrow gives
					// 86400/86400 = 1, and 0 means the label reads TODAY.
					long diff = Math.round((obsDate.getTime()/1000 - today.getTime()/1000)/ (24 * 3600.0));
					
					((TextView)view.findViewById(R.id.textDay)).setText(diff == 0 ? getResources().getString(R.string.today).toUpperCase() : day.getDayCode() != null ? day.getDayCode().toUpperCase() : "");
					((ImageView)view.findViewById(R.id.imgForecast)).setImageDrawable(VerveUtils.getAccuWeatherBigIcon(day.getDayTimeForecast().getWeatherIcon(), getActivity()));
					((TextView)view.findViewById(R.id.textTemperature)).setText(String.format(getResources().getString(R.string.accu_weather_temperature_high_low), day.getDayTimeForecast().getHighTemperature(), day.getDayTimeForecast().getLowTemperature()));
					((TextView)view.findViewById(R.id.textWeather)).setText(day.getDayTimeForecast() != null ? day.getDayTimeForecast().getTextShort().toUpperCase() : "");
					// As on the current-conditions page, wind is shown only when a direction and
					// speed units exist. Humidity is hidden on day pages.
					TextView windView = ((TextView)view.findViewById(R.id.textWind));
					if (day.getDayTimeForecast().getWindDirection() != null && awd.getUnitsSpeed() != null) {
						windView.setText(String.format(getResources().getString(R.string.accu_weather_wind), day.getDayTimeForecast().getWindDirection(), day.getDayTimeForecast().getWindSpeed(), awd.getUnitsSpeed().toLowerCase()));
					}
					((TextView)view.findViewById(R.id.textHumidity)).setVisibility(View.GONE);
				}
			}
			
			return view;
		}
	}
	
	/**
	 * The left arrow is hidden on page 0 and the right arrow on the last page; for example, with 6
	 * pages, page 5 hides the right arrow.
	 */
	private void updateArrowVisibility(){
		arrowLeft.setVisibility(forecastPager.getCurrentItem() == 0 ? View.GONE : View.VISIBLE);
		arrowRight.setVisibility(forecastPager.getCurrentItem() != forecastAdapter.getCount() - 1 ? View.VISIBLE : View.GONE);
	}
	
	private void hideArrows(){
		arrowLeft.setVisibility(View.GONE);
		arrowRight.setVisibility(View.GONE);
	}
	
	@Override
	public void onVResume() {
		super.onVResume();
		// If nothing is cached, a load starts and its callback attaches the adapter. If data
		// exists and isPaused is false, the adapter is attached here. After a pause the adapter is
		// already attached, so only a refresh is needed.
		if (VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData() == null) {
			refreshData(false);
		}
		else if (!isPaused) {
			forecastPager.setAdapter(forecastAdapter);
			setContentShown(true);
			refreshView();
		}
		else {
			refreshView();
		}
		
		DisplayBlock breakingNewsBarBlock = null;
		// Only these two host types supply a breaking-news block; any other host reports null.
		if (getActivity() instanceof NavigationActivity) {
			breakingNewsBarBlock = ((NavigationActivity)getActivity()).getVisibleBreakingNewsBarDisplayBlock();
		}
		else if (getActivity() instanceof WeatherActivity) {
			breakingNewsBarBlock = ((WeatherActivity)getActivity()).getVisibleBreakingNewsBarDisplayBlock();
		}

		// Reports the AccuWeather block's display block and XML URL to CAPI on every resume.
		VerveApplication.getInstance().getCAPI().reportStaticLinking(VerveApplication.getInstance().getCAPI().getAccuWeatherBlock().getDisplayBlock(), 
																	 null, 
																	 VerveApplication.getInstance().getCAPI().getAccuWeatherBlock().getXmlURLString(),
																 	 breakingNewsBarBlock);
		
		// Cleared last so that the branch above still sees the value set by the previous onVPause.
		isPaused = false;
	}
	
	@Override
	public void onVPause(){
		super.onVPause();
		isPaused = true;
	}

	@Override
	public void onVActivityResult(int requestCode, int resultCode, Intent data) {
		super.onVActivityResult(requestCode, resultCode, data);
		// location was changed in AccuWeatherLocationActivity
		if (requestCode == 1325 && resultCode == 1326) {
			refreshData(true);
		}
	}

	@Override
	protected void refreshData(boolean newLocation) {
		// Content is hidden while loading; both data callbacks show it again.
		setContentShown(false);
		VerveApplication.getInstance().getCAPI().loadAccuWeatherData(newLocation, this);
	}

	@Override
	public void onWeatherDataFailed(Exception e) {
		// Skipped when the fragment is no longer attached. Failure takes the same path as success,
		// and setContentVisibility then shows the empty view if nothing is cached.
		if (getActivity() != null) {
			forecastPager.setAdapter(forecastAdapter);
			setContentShown(true);
			refreshView();
		}
	}

	@Override
	public void onWeatherDataReady() {
		if (getActivity() != null) {
			forecastPager.setAdapter(forecastAdapter);
			setContentShown(true);
			refreshView();
		}
	}

	@Override
	protected void refreshView() {
		// No fade is used. Whether content or the empty view appears depends only on whether data
		// is cached.
		setContentVisibility(true, false);
		
		updateArrowVisibility();
		
		// Any host that is not a NavigationActivity is cast to WeatherActivity.
		if (getActivity() instanceof NavigationActivity) {
			((NavigationActivity)getActivity()).refreshTitle();
		}
		else {
			((WeatherActivity)getActivity()).refreshTitle();
		}
		
		// Done last; because of POSITION_NONE, this rebuilds every page from the current cache.
		forecastAdapter.notifyDataSetChanged();
	}

	//
	//helper method for setting conditional views content shown. 
	//if container has no data contentContainer will be hidden
	//if animate param is true - fade animation will be used
	//
	private void setContentVisibility(boolean contentShown, boolean animate) {
		// When showing, the cache decides between the content and the empty text. When hiding,
		// both views are set to GONE.
		if (contentShown) {
			Animation in = null;
			if (animate){
				in = AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in);
			}
			if (VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData() == null) {
				contentContainer.setVisibility(View.GONE);
				if (in != null){
					emptyView.startAnimation(in);
				}
				emptyView.setVisibility(View.VISIBLE);
			}
			else {
				if (in != null){
					contentContainer.startAnimation(in);
				}
				contentContainer.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		}
		else {
			// The fade-out starts on whichever view was visible before both are hidden.
			if (animate) {
				Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out);
				if (contentContainer.getVisibility() == View.VISIBLE) {
					contentContainer.startAnimation(out);
				}
				else if (emptyView.getVisibility() == View.VISIBLE) {
					emptyView.startAnimation(out);
				}
			}
			contentContainer.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNetworkStatusChanged(boolean networkAvailable) {
		// Reloads only when the network returns and nothing is cached yet; existing data is left
		// as it is.
		if (networkAvailable && VerveApplication.getInstance().getCAPI().getCachedAccuWeatherData() == null) {
			Logger.logDebug("Network status changed - refresh data.");
			refreshData(false);
		}
	}

	@Override
	public void refreshWeatherData() {
		// Passes true, the same flag used after a location change.
		refreshData(true);	
	}

	@Override
	protected void setOffsets(int offset) {
		if (forecastScrollView != null){
			forecastScrollView.setPadding(0, offset, 0, 0);
			forecastScrollView.invalidate();
			//reset scroll view scroll location if orientation has changed
			if (isOrientationNowPortrait != isOrientationPreviousPortrait){
				forecastScrollView.scrollTo(0, -offset);
			}
		}
	}
}
