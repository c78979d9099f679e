package unnamed;

import android.widget.CompoundButton;

/**
 * Block switch of a hotspot device row: adds the device's IP to (or removes it from) the blocked
 * devices of the adapter's BlockPolicy and saves the set; DnsQueryHandler then answers that device
 * with the block action.
 */
public final class DeviceBlockListener implements CompoundButton.OnCheckedChangeListener {
    public final MultiViewAdapter adapter;
    public final ClientEntry client;

    public DeviceBlockListener(MultiViewAdapter adapter, ClientEntry client) {
        this.adapter = adapter;
        this.client = client;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        BlockPolicy policy = (BlockPolicy) adapter.extra;
        // Without a policy or an address there is nothing to block.
        if (policy == null || client.address == null) {
            return;
        }
        if (isChecked) {
            policy.blockedDevices.add(client.address);
        } else {
            policy.blockedDevices.remove(client.address);
        }
        policy.saveBlockedDevices();
    }
}
