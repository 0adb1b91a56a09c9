/*
 * Shows a list of Bluetooth devices in a RecyclerView, one row per device with its name, and
 * reports row taps to a listener. The adapter reads the caller's list directly, so getItemCount
 * and binding follow whatever that list holds at the time. Each view holder keeps its own listener
 * reference, and its click handler passes the tapped view and the adapter position to it.
 */
package com.talmevan.railways.adapter;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmevan.railways.R;
import com.talmevan.railways.utils.BLog;

import java.util.List;

public class BluetoothListAdapter extends RecyclerView.Adapter {

    private static final String TAG = BluetoothListAdapter.class.getSimpleName();

    private List<BluetoothDevice> deviceList;

    private BluetoothDeviceClickListener onItemClickListener;

    public BluetoothListAdapter(List<BluetoothDevice> deviceList){
        this.deviceList = deviceList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.item_bluetooth, viewGroup, false);
        // The listener is copied into the holder here, so setOnItemClickListener must be called
        // before rows are created; holders built earlier keep the old value, possibly null.
        return new BluetoothViewHolder(view, onItemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        BluetoothViewHolder bluetoothViewHolder = (BluetoothViewHolder) viewHolder;
        BLog.v(TAG, "onBindViewHolder device name = " + deviceList.get(i).getName());
        // getName can be null for a device with no known name, and setText then shows an empty
        // row.
        bluetoothViewHolder.deviceTextView.setText(deviceList.get(i).getName());
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    public void setOnItemClickListener(BluetoothDeviceClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    static class BluetoothViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView deviceTextView;
        BluetoothDeviceClickListener listener;

        public BluetoothViewHolder(View view, BluetoothDeviceClickListener listener){
            super(view);
            deviceTextView = (TextView) view.findViewById(R.id.bluetooth_device_text);
            this.listener = listener;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(listener != null){
                // getAdapterPosition may be RecyclerView.NO_POSITION (-1) while the adapter is
                // changing, and that value is passed on unchanged.
                listener.onDeviceItemClick(view, getAdapterPosition());
            }else {
                BLog.d(TAG, "BluetoothDeviceClickListener is null");
            }
        }
    }

    public interface BluetoothDeviceClickListener{

        void onDeviceItemClick(View view, int position);

    }
}
