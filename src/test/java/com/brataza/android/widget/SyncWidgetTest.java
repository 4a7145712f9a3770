package com.brataza.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget. */
public class SyncWidgetTest extends AppTestCase {

	@Test
	public void widgetShowsTheAppAndOpensIt() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		// the user puts the widget on the home screen: the host creates it and the provider fills it
		int widgetId = widgets.createWidget(BratazaWidgetProvider.class, R.layout.appwidget);

		View widget = widgets.getViewFor(widgetId);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.appwidget_logoimage).getVisibility());
		// With no unread count sent yet, the counter stays invisible.
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.appwidget_countertext).getVisibility());
		widget.findViewById(R.id.appwidget_logoimage).performClick();
		assertEquals(Brataza.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWidgetAddedLaterShowsTheUnreadCountTheAppLastSent() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		widgets.createWidget(BratazaWidgetProvider.class, R.layout.appwidget);
		// idle delivers the count sent to the widget.
		app().updateWidget("3");
		shadowOf(Looper.getMainLooper()).idle();

		// a second widget: the host has a new provider fill it, with no count in its broadcast
		View widget = widgets.getViewFor(widgets.createWidget(BratazaWidgetProvider.class, R.layout.appwidget));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.appwidget_countertext).getVisibility());
		assertEquals("3", text(widget, R.id.appwidget_countertext));
	}
}
