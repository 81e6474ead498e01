package com.briviza.services.portfolio.placeholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.content.MemoryManager;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.utils.PreferencesService;

import javax.inject.Inject;

/**
 * Lists every {@link TestSetting} with a check mark for its stored flag. Tapping a row flips the
 * flag and refreshes the test service notification.
 */
public class TestSettingsFragment extends Fragment {

    @Inject
    PreferencesService _preferencesService;

    @Inject
    MemoryManager _memoryManager;

    /**
     * Row i shows setting i.
     */
    private final TestSetting[] _settings = TestSetting.values();

    private ListView _listView;

    public TestSettingsFragment() {
        // The framework recreates fragments through this constructor, so the fragment injects
        // itself.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _listView = (ListView) inflater.inflate(R.layout.fragment_test_settings, container, false);

        // The label is the constant name, as in the notification and the service actions.
        String[] labels = new String[_settings.length];
        for (int i = 0; i < _settings.length; ++i) {
            labels[i] = _settings[i].toString();
        }
        _listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, labels));
        _listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        _listView.setOnItemClickListener(new ToggleSettingListener(this));

        return _listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service may have changed flags through its intents while this screen was away.
        for (int i = 0; i < _settings.length; ++i) {
            _listView.setItemChecked(i, _preferencesService.getBoolean(_settings[i].name, false));
        }
    }

    /**
     * Flips the stored flag of the setting at position.
     */
    void toggle(int position) {
        TestSetting setting = _settings[position];
        boolean value = !_preferencesService.getBoolean(setting.name, false);

        DpsLog.i(DpsLogCategory.TEST, "Test setting %s set to %b", setting, value);
        _preferencesService.setBoolean(setting.name, value);

        if (setting == TestSetting.SIMULATE_LOW_MEMORY_CONDITION) {
            _memoryManager.simulateLowMemoryCondition(value);
        }

        _listView.setItemChecked(position, value);
        TestService.updateTestServiceNotification();
    }

    /**
     * Item click listener holding the fragment it was created for.
     */
    private static class ToggleSettingListener implements AdapterView.OnItemClickListener {
        final TestSettingsFragment fragment;

        ToggleSettingListener(TestSettingsFragment fragment)
        {
            this.fragment = fragment;
        }

        /**
         * Selecting an item flips the test setting shown in that row.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            fragment.toggle(position);
        }
    }
}
