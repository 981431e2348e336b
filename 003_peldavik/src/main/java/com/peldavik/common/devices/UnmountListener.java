/*
 * Receives uuids of filesystems whose devices are targeted for unmounting.
 */
package com.peldavik.common.devices;

import java.util.List;

interface UnmountListener {

    void onDevicesUnmounting(List<String> fsUuidsToUnount);
}
