/*
 * Lets the user pick a place on a map and hands it back to the calling screen. On creation it
 * centres the map and asks ConfirmDialog for a location fix. Each fix, and each finished map move,
 * feeds searchPoiAround, whose result fills the nearby-place list and picks its first row. Typing
 * in the search box runs searchCity, which swaps the main layout for a city-result list; the back
 * key or an emptied box swaps it back. Every pick, from either list, writes latitude, longitude,
 * placeName and placeAddress, which the send button copies into AppContext and the result Intent.
 */
package cn.velnonia.workgroup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import bank.app.AppContext;
import bank.data.model.PoiInfo2;
import bank.custom.adapter.PoiAdapter;
import bank.custom.adapter.PoiListAdapter;
import bank.tools.ConfirmDialog;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class LocationDemo extends BaseActivity
{
  /**
   * Set to this activity in onCreate; the callbacks and the handler use it as the Context for
   * toasts, adapters, animations and system services.
   */
  static Context activity = null;
	
  private LinearLayout mainLayout;
  /*------------存储变量-----------*/
  List<PoiInfo> poiList;
  /**
   * Backing list of cityAdapter; it is cleared and refilled rather than replaced, so the adapter
   * keeps showing the same list object.
   */
  static List<PoiInfo2> searchResults;
  
  /**
   * These four fields hold the current pick; selectFirstPoi and both list click handlers overwrite
   * all four together, and the send button reads them.
   */
  public double longitude;
  public double latitude;
  public String placeName;
  public String placeAddress;
  
  /*------------地图变量-----------*/
  BaiduMap baiduMap;
  MapView mapView;
  /*------------布局变量-----------*/
  private PoiInfo2 selectedPlace;
  /**
   * Both adapters are created lazily on the first result of their search and reused afterwards.
   */
  PoiListAdapter poiAdapter;
  PoiAdapter cityAdapter;
  private ImageView loadingView;
  private static Animation loadingAnimation = null;
  /**
   * Marker of the last location fix; it is removed before a new one is added, so at most one fix
   * marker shows.
   */
  private Marker locationMarker = null;
  
  private ListView poiListView, cityListView;
    
  EditText searchInput;
  private ImageButton locateButton;
  /*-----------控件变量-----------*/
  private Button zoomInButton,zoomOutButton, sendPoiButton;
  
  /*-----------标识变量-----------*/
  private boolean firstSearch = true;
  
    @Override
    public void handleMessage2(Message msg) {
       
    }
    
    /**
     * A panelType of 1 shows the city results over the main layout; any other value restores the
     * main layout and empties searchResults. onBackPressed tests mainLayout's visibility to know
     * which panel is up.
     */
    private void switchPanel(int panelType)
	{
		if(panelType == 1)
		{
			mainLayout.setVisibility(View.GONE);
			cityListView.setVisibility(View.VISIBLE);
		}
		else
		{
			cityListView.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
			// searchResults is null before the first city search and after onDestroy.
			if(searchResults != null)
				searchResults.clear();
		}
	}
    
    /* (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
    	
    	super.finish();
    }

	/**
	 * Highlights row 0 and copies its coordinates, name and address into the current pick; on a
	 * null or empty list it returns and the previous pick stays.
	 */
	private void selectFirstPoi() {
        // 周边没有地点时无可选项
        if(poiList == null || poiList.isEmpty())
            return;
        poiAdapter.setSelectedIndex(0);
        latitude = poiList.get(0).location.latitude;
        longitude = poiList.get(0).location.longitude;
        placeName = poiList.get(0).name;
        placeAddress = poiList.get(0).address;
    }
    
    public final void locateCurrent(){
    	// On each fix the place becomes selectedPlace, whose city scopes searchCity; the old
    	// marker is replaced and a nearby search runs around the fixed point.
    	ConfirmDialog.locate(activity, new ConfirmDialog.LocationCallback()
    	{
			
			@Override
			public void onLocated(PoiInfo2 poiInfo2)
			{
				LocationDemo.this.selectedPlace = poiInfo2;
				
				if(locationMarker != null)
					locationMarker.remove();
				
				// baiduMap is null after onDestroy, so a fix arriving then adds no marker but
				// still starts the search.
				if(baiduMap != null){
					locationMarker = ConfirmDialog.addMarker(poiInfo2.latitude, poiInfo2.longitude, baiduMap);
				}
				
				LatLng currentLoc = new LatLng(poiInfo2.latitude, poiInfo2.longitude);
	            
				searchPoiAround(currentLoc);
				
			}
		});
    }
    
    public final void searchPoiAround(LatLng location)
    {
		// The callback either fills the nearby list or, on failure, shows the list again and stops
		// the spinner.
		ConfirmDialog.searchNearby(location.latitude, location.longitude, new ConfirmDialog.PoiSearchCallback() {
			
			@Override
			public void onFound(PoiInfo2 current, List<PoiInfo> poiList) {
				// An answer that arrives while firstSearch is still true and no list exists only
				// clears the flag and changes nothing on screen; every later answer takes the else
				// branch.
				if(firstSearch && LocationDemo.this.poiList == null)
				{
					firstSearch = false;
				}
				else{
					
					// A clone of the centre place becomes selectedPlace, so later keyword searches
					// use its city.
					selectedPlace = (PoiInfo2)current.clone();
					if(LocationDemo.this.poiList == null)
					{
						LocationDemo.this.poiList = new ArrayList<PoiInfo>();
					}
					// The same list object is cleared and refilled so the adapter, which holds it,
					// sees the new rows; a null result leaves it empty and shows a toast instead.
					LocationDemo.this.poiList.clear();
					
					if(poiList != null)
						LocationDemo.this.poiList.addAll(poiList);
					else
						Toast.makeText(activity, "該周邊沒有熱點", Toast.LENGTH_SHORT).show();
					
					if(poiListView != null)
					{
						
						poiListView.setVisibility(View.VISIBLE);
					}
					// The first filled result creates the adapter; later ones reset initial, pois
					// and selectedIndex to -1 before notifying, then selectFirstPoi highlights row
					// 0 and setSelection scrolls back to the top.
					if(poiAdapter == null)
					{
						poiAdapter = new  PoiListAdapter(activity, LocationDemo.this.poiList);
						poiListView.setAdapter(poiAdapter);
						selectFirstPoi();
					}
					else
					{
						poiAdapter.initial = true;
						poiAdapter.pois = LocationDemo.this.poiList;
						poiAdapter.selectedIndex = -1;
						poiAdapter.notifyDataSetChanged();
						selectFirstPoi();
						poiListView.setSelection(0);
					}
					// The spinner started by onCreate or by a map move is stopped here once the
					// list is filled.
					if(loadingView != null)
					{
			  			loadingView.clearAnimation();
			  			loadingView.setVisibility(View.GONE);
		  			}
				}
			}
			
			@Override
			public void onFailed() {
				// Message 0 goes through the handler queue, so the spinner is stopped on the next
				// pass of the main loop rather than inside this callback.
				Toast.makeText(activity, "抱歉，未能找到结果", Toast.LENGTH_SHORT).show();
				if(poiListView != null)
					poiListView.setVisibility(View.VISIBLE);
				messageHandler2.sendEmptyMessage(0);
			}
		});
    }
    
	public final void searchCity()
	{
		// The city of selectedPlace (set by a location fix or a nearby search) scopes the keyword
		// search; before any fix the search runs without a city.
		ConfirmDialog.searchCity(selectedPlace == null ? null : selectedPlace.city, searchInput.getText().toString().trim(), new ConfirmDialog.CitySearchCallback() {
			
			@Override
			public void onFound(List<PoiInfo2> poiList) {
				
					// Results that come back after the box has been emptied are dropped, so the
					// results panel does not reopen over the main layout.
					if(searchInput.getText().toString().trim().length()>0)
					{
						if(searchResults == null)
						{
							searchResults = new ArrayList<PoiInfo2>();
						}
						// Clearing and refilling keeps the object cityAdapter was built on, which
						// is why notifyDataSetChanged alone updates it.
						searchResults.clear();
						searchResults.addAll(poiList);
						if(cityAdapter == null)
						{
							cityAdapter = new PoiAdapter(activity,searchResults);
							cityListView.setAdapter(cityAdapter);
						}
						else
						{
							cityAdapter.notifyDataSetChanged();
						}
						switchPanel(1);
					}
				}
				
			@Override
			public void onFailed() {
				Toast.makeText(activity, "抱歉，未能找到结果", Toast.LENGTH_SHORT).show();
			}
		});
    }
    @Override
    public void onBackPressed()
    {
		// With the results panel up the back key only restores the main layout; otherwise it
		// closes the screen.
		if(mainLayout.getVisibility() == View.GONE)
			switchPanel(0);
		else
	       finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.gp_mapview_location_poi);
        // 设置Context
        
        activity=this;
     // 取出控件
        locateButton = (ImageButton)findViewById(R.id.ibMLLocate);
        searchInput = (EditText)findViewById(R.id.etMLCityPoi);
        poiListView = (ListView)findViewById(R.id.lvPoiList);
        cityListView = (ListView)findViewById(R.id.lvMLCityPoi);
        loadingView = (ImageView)findViewById(R.id.ivMLPLoading);
      	// The spinner runs from creation until the first nearby search answers or fails.
      	loadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.gp_dialog_loading_animation);
      	loadingView.startAnimation(loadingAnimation);
        zoomInButton = (Button)findViewById(R.id.btMapZoomIn);
        zoomOutButton = (Button)findViewById(R.id.btMapZoomOut);
        sendPoiButton = (Button)findViewById(R.id.btSendPoi);
        mainLayout = (LinearLayout)findViewById(R.id.llMLMain);
	     // 初始化地图
        mapView = (MapView)findViewById(R.id.mMapView);
        // ConfirmDialog receives the map view here, before any other ConfirmDialog call this
        // activity makes.
        ConfirmDialog.init(mapView);

        baiduMap = mapView.getMap();
        
        //移动地图中心点到初始位置
        LatLng nanDa = new LatLng(32.010035, 118.738857);
        // The map opens on a fixed centre at zoom level 16 until the location fix moves it.
        MapStatusUpdate status = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(nanDa).zoom(16).build());
        baiduMap.setMapStatus(status);
        //地图状态监听器
        baiduMap.setOnMapStatusChangeListener(mapStatusListener);
        //地图点击监听器
        baiduMap.setOnMapClickListener(mapClickListener);

        //关闭地图缩放手势
        baiduMap.getUiSettings().setZoomGesturesEnabled(false);
        
        //启用地图的定位功能
        baiduMap.setMyLocationEnabled(true);
        
        /*
         * 通过定位,标记当前点并搜索附近地点
         * 
         */
        locateCurrent();
        
        /*------------监听器(以下)----------------*/
        
        searchInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the box reruns the city search only when it holds non-blank text.
				if(searchInput.getText().toString().trim().length()>0)
			    {
					searchCity();
				}
			}

		});
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit with non-blank text starts a new city search, so typing two letters
				// runs two searches; blanking the box clears results, restores the main panel and
				// hides the keyboard.
				if(s.toString().trim().length() > 0){
					searchCity();
				}
				else{
					if(searchResults != null)
						searchResults.clear();
					
					switchPanel(0);
					
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
					if(imm.isActive()){
                        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    }
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				

			}
			
			@Override
			public void afterTextChanged(Editable s) {

			
			}
		});
		
		locateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing searchOnMapMove makes the next finished map move skip its automatic
				// search, since locateCurrent runs its own search.
				searchOnMapMove = false;
				locateCurrent();
			}
		});
        //地图放大按钮
        zoomInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The map move caused by this zoom skips the automatic nearby search.
				searchOnMapMove = false;
				ConfirmDialog.zoomIn(mapView);
			}
		});
        //地图缩小按钮
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchOnMapMove = false;
				ConfirmDialog.zoomOut(mapView);
			}
		});
      //发送地点按钮
        sendPoiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The choice goes back through AppContext and, for the chat screens, as the extras
				// "location" (longitude, latitude) and "loc_msg" ("name,address").
				AppContext.addrLatitude = latitude;
				AppContext.addrLongitude = longitude;
				AppContext.addrStr = placeName;
				AppContext.detailAddress = placeAddress;
				
				// The stored text is "name#address", with "img0" appended unless "img" already
				// occurs in it; for example "Park#Road 1" becomes "Park#Road 1img0".
				AppContext.locationAddress = placeName + "#" + AppContext.detailAddress;
				if(!AppContext.locationAddress.contains("img"))
					AppContext.locationAddress = AppContext.locationAddress + "img0";
				
				Intent data = new Intent();
				// The array holds longitude first, then latitude.
				data.putExtra("location", new double[] { longitude, latitude });
				data.putExtra("loc_msg", placeName + "," + placeAddress);
				setResult(RESULT_OK, data);
				finish();
				
			}
		});
        
        poiListView.setSelector(R.drawable.gp_location_list_selector);
        
        poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				searchOnMapMove = false;

				// A tapped row is highlighted, the map recentred without a new search, and the row
				// copied into the current pick.
				poiAdapter.setSelectedIndex(position);
				
				ConfirmDialog.moveTo(poiList.get(position).location.latitude, poiList.get(position).location.longitude, baiduMap);
				
				latitude = poiList.get(position).location.latitude;
		        longitude = poiList.get(position).location.longitude;
		        placeName = poiList.get(position).name;
		        placeAddress = poiList.get(position).address;
		        
			}
		});
        
        poiListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});			
        
        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The adapter is redrawn only when the tapped row differs from the one already
				// marked.
				if(position != cityAdapter.selectedPosition)
				{
					cityAdapter.selectedPosition = position;
					cityAdapter.notifyDataSetChanged();
				}
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
				if(imm.isActive()){
                  imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
				searchOnMapMove = false;
				// position indexes searchResults directly, because that list backs cityAdapter.
				latitude = searchResults.get(position).latitude;
		        longitude = searchResults.get(position).longitude;
		        placeName = searchResults.get(position).name;
		        placeAddress = searchResults.get(position).address;
			}
		});

    }
    
    /**
     * A tap on the map only hides the keyboard; onMapPoiClick returns false for map POI taps.
     */
    BaiduMap.OnMapClickListener mapClickListener = new BaiduMap.OnMapClickListener()
    {
    	@Override
		public boolean onMapPoiClick(MapPoi poi)
		{
			return false;
		}
		
		@Override
		public void onMapClick(LatLng point)
		{
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
			if(imm.isActive()){
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			}}
	};
	
	/**
	 * True means every finished map move searches around the new centre; a false value is consumed
	 * by one move and reset to true by onMapStatusChangeFinish.
	 */
	boolean searchOnMapMove = true;
    
    BaiduMap.OnMapStatusChangeListener mapStatusListener = new BaiduMap.OnMapStatusChangeListener() {
		
		@Override
		public void onMapStatusChangeStart(MapStatus status) {
			
		}
		
		@Override
		public void onMapStatusChangeFinish(MapStatus status)
		{
			if(searchOnMapMove)
			{
				LatLng current = new LatLng(status.target.latitude, status.target.longitude);
				
				// The list is hidden and the spinner restarted only if no load is already showing.
				// searchPoiAround, run after them, makes the list visible again and stops the
				// spinner, also when it answers at once.
				if(loadingView != null && loadingView.getVisibility() == View.GONE)
			    {

					poiListView.setVisibility(View.GONE);
			    	messageHandler2.handleMessage(messageHandler2.obtainMessage(1));
			    }
				searchPoiAround(current);
			}
			else
			{
				// Only the move right after a button or list action is skipped; the next one
				// searches again.
				searchOnMapMove = true;
			}
		}
		
		@Override
		public void onMapStatusChange(MapStatus status) {
		}
	};
	
	/**
	 * what 0 stops and hides the spinner; what 1 reloads the animation, shows the spinner and
	 * starts it. Other values do nothing.
	 */
	Handler messageHandler2 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (loadingView != null) {

					loadingView.clearAnimation();
					loadingView.setVisibility(View.GONE);

				}
				break;
			case 1:
				loadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.gp_dialog_loading_animation);
				loadingView.setVisibility(View.VISIBLE);
		  		loadingView.startAnimation(loadingAnimation);
				break;
			}
		}
	};
    
    @Override
    protected void onDestroy()
    {
      try
      {
        // Any exception from release is swallowed so the remaining teardown still runs.
        ConfirmDialog.release();
      }catch(Exception ex) {}
      selectedPlace=null;
      poiListView=null;
      cityListView=null;
      if(zoomInButton!=null)
        {
          zoomInButton.setBackgroundResource(0);
          zoomInButton=null;
        }
      if(zoomOutButton!=null)
        {
          zoomOutButton.setBackgroundResource(0);
          zoomOutButton=null;
        }
      if(locateButton!=null)
         {
           locateButton.setImageBitmap(null);
           locateButton.setImageResource(0);
           locateButton=null;
         }
      if (poiList!=null)
      {
        poiList.clear();
        poiList=null;
      }
      poiAdapter=null;
      // The static searchResults is cleared and nulled so the next instance of this screen builds
      // a fresh list.
      if (searchResults!=null)
         {
           searchResults.clear();
           searchResults=null;
         }
      cityAdapter=null;
      if(baiduMap!=null)
      {
        baiduMap.setMyLocationEnabled(false);
        baiduMap=null;
      }
      if (mapView!=null)
        {
          mapView.destroyDrawingCache();
          // mapView.onDestroy is forwarded here, matching the onPause and onResume forwarding
          // below.
          mapView.onDestroy();
          mapView=null;
        }

      if(searchInput!=null)
        {
          searchInput.setBackgroundResource(0);
          searchInput=null;
        }
      locationMarker=null;
      
      super.onDestroy();
    }
    
	@Override
	protected void onPause() {
		// The map view gets its pause before the activity's own onPause.
		if (mapView != null)
			mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The map view gets its resume before the activity's own onResume.
		if (mapView != null)
			mapView.onResume();
		super.onResume();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through onBackPressed, which closes the results panel first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        // Keys other than back return false here without reaching super.onKeyDown.
        return false;
    }
}
