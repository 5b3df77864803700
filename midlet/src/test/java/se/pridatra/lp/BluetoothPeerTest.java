package se.pridatra.lp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.bluetooth.RemoteDevice;

import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

/** 007's paired-device check: only the device whose address stands in the stored GPS URL is let through. */
public class BluetoothPeerTest {

    @Test
    public void onlyTheStoredGpsDeviceIsAllowed() throws Exception {
        // BlueCove's emulated radio in this JVM: a RemoteDevice needs a local stack.
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BluetoothPeer peer = new BluetoothPeer(new RemoteDevice("0123456789AB") {});
        Settings.deviceAddress = null;
        assertFalse(peer.isAllowed());
        Settings.deviceAddress = "btspp://00AABBCCDDEE:1";
        assertFalse(peer.isAllowed());
        Settings.deviceAddress = "btspp://0123456789AB:1";
        assertTrue(peer.isAllowed());
    }
}
