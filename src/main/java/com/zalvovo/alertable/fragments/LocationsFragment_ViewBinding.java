/*
 * The constructor copies eleven views from an inflated layout into the fragment's fields, and
 * unbind sets the same eleven fields back to null. The target reference links the binding to the
 * fragment and also records whether the bindings are still live: it is set in the constructor and
 * cleared on the first unbind.
 */
package com.zalvovo.alertable.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvovo.alertable.R;

/**
 * Looks up the location screen's views by id into the fragment's fields. ButterKnife finds it for
 * every concrete subclass by walking up to LocationsFragment.
 */
public class LocationsFragment_ViewBinding implements Unbinder {
  private LocationsFragment target;

  /**
   * Runs on the UI thread once the layout is inflated, since each id is looked up under source.
   */
  @UiThread
  public LocationsFragment_ViewBinding(LocationsFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from source or the view there is not of the named
    // class, so a layout change shows up here as an exception naming the field.
    target.instructionsView = Utils.findRequiredViewAsType(source, R.id.instructions, "field 'instructionsView'", TextView.class);
    target.linearLayout = Utils.findRequiredViewAsType(source, R.id.linear_layout, "field 'linearLayout'", LinearLayout.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.location_search, "field 'searchView'", SearchView.class);
    target.locationList = Utils.findRequiredViewAsType(source, R.id.location_list, "field 'locationList'", ListView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.addedRecyclerView = Utils.findRequiredViewAsType(source, R.id.added_list, "field 'addedRecyclerView'", RecyclerView.class);
    target.emptyLocations = Utils.findRequiredViewAsType(source, R.id.empty_locations, "field 'emptyLocations'", TextView.class);
    target.addLocationInstructions = Utils.findRequiredViewAsType(source, R.id.add_location_instruction, "field 'addLocationInstructions'", TextView.class);
    target.deleteLocationInstructions = Utils.findRequiredViewAsType(source, R.id.delete_location_instruction, "field 'deleteLocationInstructions'", TextView.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.nested_scroll_view, "field 'scrollView'", NestedScrollView.class);
    target.transparentImage = Utils.findRequiredViewAsType(source, R.id.transparent_image, "field 'transparentImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LocationsFragment target = this.target;
    // A second unbind finds target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every bound field lets the fragment outlive its views without holding on to them.
    target.instructionsView = null;
    target.linearLayout = null;
    target.searchView = null;
    target.locationList = null;
    target.titleView = null;
    target.addedRecyclerView = null;
    target.emptyLocations = null;
    target.addLocationInstructions = null;
    target.deleteLocationInstructions = null;
    target.scrollView = null;
    target.transparentImage = null;
  }
}
