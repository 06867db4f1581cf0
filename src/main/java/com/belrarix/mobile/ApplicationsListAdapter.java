package com.belrarix.mobile;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// implement ListAdapter to provide data to the ListView, AdapterView.OnItemClickListener to manage user selecting a list item
public class ApplicationsListAdapter extends BaseAdapter implements ListAdapter, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	// link back to main activity
	private Activity _activity;

	// the json array containing applications
	private JSONArray _jsonApplications;

	// instance text sizes
	private float _textSizeApplication;
	private float _textSizeVersion;

	// constructor
	public ApplicationsListAdapter(Activity activity, ListView listView) {

		// remember main settings activity
		_activity = activity;

		// get the resources density - used to scale the font size down
		float resourcesDensity = _activity.getResources().getDisplayMetrics().density;

		// grab text size for the applications and versions
		_textSizeApplication = _activity.getResources().getDimension(R.dimen.settings_text_size_applications) / resourcesDensity;
		_textSizeVersion = _activity.getResources().getDimension(R.dimen.settings_text_size_version) / resourcesDensity;

		// set ourselves as the list view's controller
		listView.setAdapter(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

	}

	public void setApplications(JSONArray jsonApplications) {
		_jsonApplications = jsonApplications;
		notifyDataSetChanged();
	}

	public void setApplications(String applications) {

		try {
			_jsonApplications = new JSONArray(applications);
			notifyDataSetChanged();
		} catch (JSONException ex) {
			Log.e("Error setting applications from json string : " + ex.getMessage(), ex);
		}

	}

	public void clearApplications() {
		_jsonApplications = null;
		notifyDataSetChanged();
	}

	public JSONArray getApplications() {
		return _jsonApplications;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	// get the number of applications in the array
	@Override
	public int getCount() {

		// if no array then return 0
		if (_jsonApplications == null) return 0;

		// return the length
		return _jsonApplications.length();

	}

	// get the application object at the passed position
	@Override
	public Object getItem(int position) {

		// if no array then return null
		if (_jsonApplications == null) return null;

		try {
			// return the item
			return _jsonApplications.get(position);
		} catch (JSONException ex) {
			return null;
		}

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// get the view for each item in the list
	@Override
	public View getView(int position, View objectView, ViewGroup parent) {

		try {

			JSONObject jsonApplication = _jsonApplications.getJSONObject(position);

			// is it a test application?
			boolean isTest = jsonApplication.optBoolean("test");

			// the text to show
			String text;

			// check for a test version
			if (isTest) {

				// give the text a version indicator
				text = "Version : " + jsonApplication.getString("version");

				// if the status is above zero then it's been set live [for testing]
				if (jsonApplication.optInt("status") > 0) text += " (Live)";

			} else {

				// otherwise the text title will be the application title
				text = jsonApplication.getString("title");

			}

			// if the existing view already shows this text reuse it
			if (objectView != null && text.equals(((TextView)objectView).getText())) return objectView;

			// create the view
			TextView textView = new TextView(_activity);

			// set the style for this type
			if (isTest) {
				textView.setTextSize(_textSizeVersion);
				textView.setPadding(20, 5, 0, 10); // todo make this a dimension
			} else {
				textView.setTextSize(_textSizeApplication);
				textView.setPadding(0, 5, 0, 10); // todo make this a dimension
			}

			// set the text
			textView.setText(text);

			return textView;

		} catch (JSONException ex) {

			// create the view
			TextView textView = new TextView(_activity);

			// set the text as the exception
			textView.setText(ex.getMessage());

			return textView;

		}

	}

	// get a view type from the array
	@Override
	public int getItemViewType(int position) {
		// we are not using them yet
		return 1;
	}

	// get the types in the array
	@Override
	public int getViewTypeCount() {
		// we are not using them yet
		return 1;
	}

	// return whether or not this list will have stable identifiers through changes to the underlying data
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
	}

	// manage the user selecting a list view item
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// grab the app details and set the current app settings
		try {

			JSONObject jsonApplication = _jsonApplications.getJSONObject(position);

			// grab the app details
			String appId = jsonApplication.getString("id");
			String version = jsonApplication.getString("version");
			boolean test = jsonApplication.optBoolean("test");

			// set the settings to open the app
			setOpenApp(appId, version, test);

			Log.d("ApplicationsListAdapter.onItemClick() - " + appId + "," + version);

			// close the applications screen
			_activity.finish();

		} catch (JSONException ex) {

			Log.e("Error clicking app : " + ex.getMessage(), ex);

		}

	}

	// manage a long click on an app (re)download it
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		// grab the app details and set the current app settings
		try {

			JSONObject jsonApplication = _jsonApplications.getJSONObject(position);

			// grab the app details
			String appId = jsonApplication.getString("id");
			String version = jsonApplication.getString("version");
			boolean test = jsonApplication.optBoolean("test");

			// set the app and version to download
			RapidSettings.setDownloadAppId(appId);

			// if it is a test app
			if (test) {

				// set the download version to this version
				RapidSettings.setDownloadVersion(version);

				// set the last auto update setting to false
				RapidSettings.setCheckForUpdates(false);

			} else {

				RapidSettings.setCheckForUpdates(true);

			}

			// clear the existing application settings
			RapidSettings.setAppId(null);
			RapidSettings.setVersion(null);
			RapidSettings.setSavedHtml(null);
			RapidSettings.setSavedUrl(null);

			Log.d("ApplicationsListAdapter.onItemLongClick() - " + appId + "," + version);

			// close the applications screen
			_activity.finish();

		} catch (JSONException ex) {

			Log.e("Error long clicking app : " + ex.getMessage(), ex);

		}

		return true;

	}

	// static method to set open app
	public static void setOpenApp(String appId, String version, boolean test) {

		// just quickly check if the app is different and clear the saved html so the new one is downloaded if needed
		if (!appId.equals(RapidSettings.getAppId())) RapidSettings.setSavedHtml(null);

		// if it's a test app
		if (test) {

			// set the app and version to download
			RapidSettings.setDownloadAppId(appId);
			RapidSettings.setDownloadVersion(version);

			// clear the open app settings
			RapidSettings.setAppId(null);
			RapidSettings.setVersion(null);

			// force no auto update on the next run
			RapidSettings.setCheckForUpdates(false);

		} else {

			// clear the app and version to download
			RapidSettings.setDownloadAppId(null);
			RapidSettings.setDownloadVersion(null);

			// set the open app settings
			RapidSettings.setAppId(appId);
			RapidSettings.setVersion(version);

			// (re)set auto update on the next run
			RapidSettings.setCheckForUpdates(true);

			// set the status bar colours
			RapidSettings.setStatusbarColours();

		}

		// no saved url
		RapidSettings.setSavedUrl(null);

		// debugging is on for test apps
		RapidSettings.setDebugging(test);

	}


}
