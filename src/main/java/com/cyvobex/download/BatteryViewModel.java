package com.cyvobex.download;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Battery level (percent) and charging state from ACTION_BATTERY_CHANGED. The sticky broadcast
 * gives the first values; the receiver stays registered until the model is cleared.
 */
public class BatteryViewModel extends AndroidViewModel {
    private final MutableLiveData<Integer> batteryLevel = new MutableLiveData<>();
    private final MutableLiveData<Boolean> chargingState = new MutableLiveData<>();

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(intent);
        }
    };

    public BatteryViewModel(@NonNull Application application) {
        super(application);
        Intent sticky = application.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (sticky != null) {
            update(sticky);
        }
    }

    private void update(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level >= 0 && scale > 0) {
            batteryLevel.setValue(level * 100 / scale);
        }
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // The player shows its charging icon whenever this emits, after the level icon: so it
        // emits only while charging, and the level icon stands otherwise.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
            chargingState.setValue(true);
        }
    }

    public LiveData<Integer> getBatteryLevel() {
        return batteryLevel;
    }

    public LiveData<Boolean> getChargingState() {
        return chargingState;
    }

    @Override
    protected void onCleared() {
        getApplication().unregisterReceiver(batteryReceiver);
    }
}
