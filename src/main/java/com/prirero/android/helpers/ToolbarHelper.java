/*
 * Rebuilds a toolbar ViewGroup from the items of a NavDoc, rendering titles, images and event
 * targets through Mustache with the given render values. Buttons and image buttons share one tap
 * listener that parses each target as a PrireRoUri and runs its function against the fragment.
 * Spaces go into a FlexibleLayout, and segmented controls get one themed button per element.
 * Segment buttons run their events only after the button is selected.
 */
package com.prirero.android.helpers;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.ToolbarItem;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.ui.elements.FlexibleLayout;
import com.prirero.android.ui.elements.SegmentedControl;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.List;

public final class ToolbarHelper {

	protected static final String TAG = "ToolbarHelper";

	private ToolbarHelper() {
	}

	/**
	 * Returns before clearing when the NavDoc has no toolbar, so any views already in the toolbar
	 * stay. Otherwise the toolbar is emptied and refilled in item order.
	 */
	public static void setupToolbar(final NavDoc navDoc, final RenderValues renderValues, ViewGroup toolbar, final Fragment fragment) {
		if (navDoc.getToolbar() == null) {
			return;
		}
		ImageLoader imageLoader = ImageLoader.getInstance();

		LayoutInflater inflater = LayoutInflater.from(toolbar.getContext());

		toolbar.removeAllViews();

		for (ToolbarItem item : navDoc.getToolbar()) {
			ToolbarItem.ToolbarItemType itemType = item.getItemType();

			// check if the item is a button-type
			if (itemType == ToolbarItem.ToolbarItemType.Button || itemType == ToolbarItem.ToolbarItemType.ImageButton) {

				// extract title and image values into labels
				final String title = MustacheHelper.execute(item.getTitle(), renderValues);
				// The image is rendered for both button types, but it is only used for ImageButton
				// items.
				String imageUri = MustacheHelper.execute(item.getImage(), renderValues);

				// get all the tap events from the toolbar
				final List<String> tapEvents = getEventTargets(item.getEvents(), NavEvent.NavEventType.Tap, renderValues);

				// set up the on-click event on the button which will execute all the tap events
				View.OnClickListener tapListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Targets run in list order. A target that fails to parse or execute is
						// logged, and the remaining targets still run.
						for (String target : tapEvents) {
							try {
								PrireRoUri uri = PrireRoUri.parse(target);
								PrireRoFunction function = uri.getFunction();
								// some routes define no function
								if (function != null) {
									function.execute(fragment);
								}
							} catch (Exception e) {
								PrireRoLog.w(TAG, "Unable to execute event string: " + target, e);
							}

						}
					}
				};

				// Inflated without attaching, so the toolbar's layout params apply; it is added
				// once, after its face is set up. The layout holds both a text face and an image
				// face, and only the one that matches the item type is made visible.
				ViewGroup item_button = (ViewGroup) inflater.inflate(R.layout.button_toolbar, toolbar, false);
				LayoutHelper.matchParentHeight(item_button);


				if (itemType == ToolbarItem.ToolbarItemType.Button) {
					Button item_button_face = (Button) item_button.findViewById(R.id.button);
					item_button_face.setText(title);
					item_button_face.setOnClickListener(tapListener);
					item_button_face.setVisibility(View.VISIBLE);

					themeButton(navDoc, item_button_face);

				} else if (itemType == ToolbarItem.ToolbarItemType.ImageButton) {
					ImageButton item_button_face = (ImageButton) item_button.findViewById(R.id.image_button);

					item_button_face.setOnClickListener(tapListener);
					item_button_face.setVisibility(View.VISIBLE);


					imageLoader.displayImage(imageUri, item_button_face, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// Re-lays out once the bitmap arrives, so the button can resize to the
							// image.
							view.requestLayout();
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
				}

				toolbar.addView(item_button);

			} else if (itemType == ToolbarItem.ToolbarItemType.Space) {
				// Space items only take effect in a FlexibleLayout, and in any other toolbar they
				// add nothing.
				if (toolbar instanceof FlexibleLayout) {
					int fixedWidth = item.getWidth();
					// A positive width such as 16 adds a fixed gap of that width, while 0 or a
					// negative width adds a flexible space.
					if (fixedWidth > 0) {
						((FlexibleLayout) toolbar).addFixedSpace(fixedWidth);
					} else {
						((FlexibleLayout) toolbar).addFlexibleSpace();
					}
				}

			} else if (itemType == ToolbarItem.ToolbarItemType.SegmentedControl) {
				// The Segmented Control tab item
				final SegmentedControl segmentedControl = (SegmentedControl) inflater.inflate(R.layout.segmentedcontrol_toolbar, toolbar, false);

				// The nav theme is looked up once per segmented control and passed to every button
				// in it.
				JsonNode theme = ThemeHelper.getInstance().getEventTheme().getNav(navDoc);

				for (ToolbarItem.SegmentedControlElement element : item.getElements()) {
					final SegmentedControl.SegmentedButton button = segmentedControl.addButton(MustacheHelper.execute(element.getTitle(), renderValues), theme);

					final List<String> tapEvents = getEventTargets(element.getEvents(), NavEvent.NavEventType.Tap, renderValues);

					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							button.select();

							for (String target : tapEvents) {
								try {
									PrireRoUri uri = PrireRoUri.parse(target);
									PrireRoFunction function = uri.getFunction();
									// some routes define no function
									if (function != null) {
										function.execute(fragment);
									}
								} catch (Exception e) {
									PrireRoLog.w(TAG, "Unable to execute event: " + target);
								}
							}
						}
					});

				}

				// Buttons are shown only after all elements have been added.
				segmentedControl.displayButtons();
				toolbar.addView(segmentedControl);

			}
		}
	}

	/**
	 * Keeps only Tap events and renders each target with the render values, in the original order.
	 * For example, events [Tap "open/{{id}}", a non-Tap event] with id 7 give ["open/7"].
	 */
	public static List<String> getEventTargets(List<NavEvent> events, NavEvent.NavEventType navEventType, RenderValues renderValues) {
		List<String> vals = new ArrayList<>();
		for (final NavEvent event : events) {
			if (event.getType() != NavEvent.NavEventType.Tap) {
				// Only looking for tap events
				continue;
			}

			final String target = MustacheHelper.execute(event.getTarget(), renderValues);
			vals.add(target);
		}

		return vals;
	}

	/**
	 * Applies the "bar_button" style from the NavDoc's nav theme to text buttons only.
	 */
	private static void themeButton(NavDoc navDoc, Button button) {
		JsonNode theme = ThemeHelper.getInstance().getEventTheme().getNav(navDoc);
		Themer.themeButton("bar_button", button, theme);
	}
}
