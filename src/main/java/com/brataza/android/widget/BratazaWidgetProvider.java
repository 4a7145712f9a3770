package com.brataza.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

public class BratazaWidgetProvider extends AppWidgetProvider 
{
	String TAG = "BratazaWidgetProvider";
	
	BratazaApp appContext;
	
	int unreadCounter;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		final int N = appWidgetIds.length;
		// A receiver lives for one broadcast only, so the count is kept in the preferences.
		unreadCounter = context.getSharedPreferences("BratazaPrefs", Context.MODE_PRIVATE).getInt("unreadMessages", 0);
		
		for (int i=0; i<N; i++) 
		{
			int appWidgetId = appWidgetIds[i];
			
			//Intent for onClickPendingIntent
			Intent bratazaIntent = new Intent(context, Brataza.class);
			
			//Brataza is the class to start activities using onClickPendingIntent
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, bratazaIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget);
			
			//Set pending intent on click listener
			remoteViews.setOnClickPendingIntent(R.id.appwidget_logoimage, pendingIntent);
			
			remoteViews.setTextViewText(R.id.appwidget_countertext, "" + unreadCounter);
			
			if(unreadCounter==0)
			remoteViews.setViewVisibility(R.id.appwidget_countertext, View.INVISIBLE);
			else
			remoteViews.setViewVisibility(R.id.appwidget_countertext, View.VISIBLE);

			// Tell the AppWidgetManager to perform an update on the current app widget
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{	
		int[] appWidgetIds = null;
		
		if (intent != null) 
		{
			Bundle extras = intent.getExtras();
			
			if (extras != null) 
			{
				if(extras.getIntArray("appWidgetIds") != null)
					appWidgetIds = extras.getIntArray("appWidgetIds");
				if(extras.getString("unreadMessages") != null)
					context.getSharedPreferences("BratazaPrefs", Context.MODE_PRIVATE).edit().putInt("unreadMessages", Integer.valueOf(extras.getString("unreadMessages"))).commit();
			}
			
			if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				if (appWidgetIds != null) {
					onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
				}
			}    
		}
	}//Close onReceive
}
