/*
 * Shows a single-choice dialog that lists storage locations and records the one the user picks as
 * the selected location. refreshUi loads the locations off the UI thread, first when the activity
 * is created and again whenever the storage-changed signal fires while the fragment exists. Each
 * result replaces _locations and redraws the list through _storageAdapter. Each row shows a title,
 * then either free space or a removed notice, and a radio button that is checked when the row's
 * volume id matches the stored selection. Picking a row writes its volume id and capacity back
 * through the storage utilities and closes the dialog.
 */
package com.briviza.services.portfolio.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.StorageLocation;
import com.briviza.services.portfolio.utils.StorageUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    @Inject
    StorageUtils _storageUtils;

    @Inject
    FileUtils _fileUtils;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    PreferencesService _preferencesService;

    /**
     * Null until the first refreshUi result arrives; it is only assigned on the UI thread and is
     * read by the adapter.
     */
    private List<StorageLocation> _locations;

    class ViewHolder {
        TextView titleView;
        TextView sizeView;
        RadioButton radioButton;
    }

    /**
     * Registered in onCreate and removed in onDestroy, so storage changes trigger a reload only
     * while the fragment is alive.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            refreshUi();
        }
    };

    BaseAdapter _storageAdapter = new BaseAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated once and its child views are cached in a ViewHolder tag. A
            // recycled row reuses those cached views, so every view below is set in both branches
            // to overwrite what the previous row left.
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.simple_list_item_2_single_choice, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView)convertView.findViewById(R.id.text1);
                viewHolder.sizeView = (TextView)convertView.findViewById(R.id.text2);
                viewHolder.radioButton = (RadioButton)convertView.findViewById(R.id.radio);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            StorageLocation location = (StorageLocation)getItem(position);
            if (location.isInternal()) {
                viewHolder.titleView.setText(R.string.storage_location_internal);
            }
            else {
                // External locations show their total capacity; the two parts of the
                // getReadableFileSize result are passed as the format arguments of the string
                // resource.
                viewHolder.titleView.setText(String.format(getResources().getString(R.string.storage_location_external),
                    _fileUtils.getReadableFileSize(location.getTotalBytes()).first,
                    _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
            }
            if (location.canWrite()) {
                viewHolder.sizeView.setText(String.format(getResources().getString(R.string.storage_location_free_space),
                    _fileUtils.getReadableFileSize(location.getFreeBytes()).first,
                    _fileUtils.getReadableFileSize(location.getFreeBytes()).second));
                // Alpha is reset to full here because a recycled row may still carry the 0.4
                // dimming of a removed location.
                convertView.setAlpha(1.0f);
            }
            else {
                // A location that can't be written shows the removed text and is dimmed, and
                // isEnabled below reports it as disabled.
                viewHolder.sizeView.setText(getResources().getString(R.string.storage_location_removed));
                convertView.setAlpha(0.4f);
            }
            // Objects.equal treats two nulls as equal, so when no volume id is stored, a row whose
            // location reports a null volume id is shown checked.
            if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId())) {
                viewHolder.radioButton.setChecked(true);
            }
            else {
                viewHolder.radioButton.setChecked(false);
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return _locations.get(position);
        }

        @Override
        public int getCount() {
            // Reports an empty list until the first load has finished, so getView and getItem are
            // not reached while _locations is null.
            return _locations == null ? 0 : _locations.size();
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows whose location can't be written are reported disabled, so the list treats them
            // as not clickable.
            return ((StorageLocation)getItem(position)).canWrite();
        }
    };

    public StorageSelectorFragment() {
        // Injection happens in the constructor, so the four @Inject fields are set before any
        // lifecycle callback, including when the system recreates the fragment through this
        // no-argument constructor.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onDestroy() {
        _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the locations once the activity exists, since the background task later needs
        // getActivity() to post the result back to the UI thread.
        refreshUi();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the dialog does not exist yet; the builder then sets
        // the list as the dialog's content.
        ListView listView = (ListView)LayoutInflater.from(getActivity()).inflate(R.layout.storage_selector, null);
        listView.setAdapter(_storageAdapter);
        listView.setOnItemClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.storage_location_dialog_title);
        builder.setView(listView);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StorageLocation location = (StorageLocation)_storageAdapter.getItem(position);
        // Internal storage is recorded as a null volume id and a null capacity, while an external
        // pick stores its volume id and total bytes.
        if (location.isInternal()) {
            _storageUtils.setSelectedLocationVolumeId(null);
            _storageUtils.setSelectedLocationCapacity(null);
        }
        else {
            _storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
            _storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
        }
        // dismissAllowingStateLoss avoids the exception a plain dismiss throws when the activity
        // state has already been saved.
        dismissAllowingStateLoss();
    }

    /**
     * Called from onActivityCreated and from the storage-changed handler; each call queues one
     * reload on the background executor.
     */
    private void refreshUi() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Locations are read on the executor thread, and the adapter data is replaced and
                // notified only on the UI thread. If the fragment is no longer added, the new list
                // is dropped and no redraw is requested.
                final List<StorageLocation> locations = _storageUtils.getLocations();
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _locations = locations;
                            _storageAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }
}
