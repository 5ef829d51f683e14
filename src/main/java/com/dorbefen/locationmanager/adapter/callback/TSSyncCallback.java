/*
 * Receives the outcome of a sync: the uploaded records on success, or a message on failure.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

public interface TSSyncCallback {
    void onSuccess(List<LocationModel> locations);
    void onFailure(String error);
}
