package com.peldavik.metadata;

import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.devices.DeviceTable;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.MRCDATAMODEL$FileLayout$Builder;
import com.peldavik.proto.MRCDATAMODEL$ReplicaSet;
import com.peldavik.proto.MRCDATAMODEL$Segment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Segment-wise view of a file layout: segments by index or offset, the devices of segments and
 * stripes, and the catch-up marks of segments. Changes to the catch-up marks are written back
 * to the file entry the view was taken from.
 */
public class SegmentLayout {
    private final MRCDATAMODEL$FileLayout$Builder layout;
    private final FileEntry owner;

    public SegmentLayout(MRCDATAMODEL$FileLayout layout) {
        this(layout, null);
    }

    SegmentLayout(FileEntry owner) {
        this(owner.getFileLayout(), owner);
    }

    private SegmentLayout(MRCDATAMODEL$FileLayout layout, FileEntry owner) {
        this.layout = layout == null ? MRCDATAMODEL$FileLayout.newBuilder() : layout.toBuilder();
        this.owner = owner;
    }

    /**
     * The failure domain a file spreads over when one segment spreads over a and another over b:
     * the narrower of the two.
     */
    public static GLOBALCONFIGURATION$FailureDomainType combineFailureDomains(GLOBALCONFIGURATION$FailureDomainType a,
            GLOBALCONFIGURATION$FailureDomainType b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.getNumber() <= b.getNumber() ? a : b;
    }

    public MRCDATAMODEL$FileLayout getFileLayout() {
        return layout.build();
    }

    public long getFileLayoutVersion() {
        return layout.getVersion();
    }

    public int getSegmentCount() {
        return layout.getSegmentCount();
    }

    public MRCDATAMODEL$Segment getSegment(int index) {
        return layout.getSegment(index);
    }

    /** Index of the segment containing the offset, -1 if the offset lies before every segment. */
    public int getSegmentIndex(long offset) {
        int index = -1;
        for (int i = 0; i < layout.getSegmentCount(); i++) {
            MRCDATAMODEL$Segment segment = layout.getSegment(i);
            if (segment.getStartOffset() <= offset
                    && (!segment.hasLength() || segment.getLength() <= 0 || offset < segment.getStartOffset() + segment.getLength())) {
                index = i;
            }
        }
        return index;
    }

    /** The segment containing the offset, or null. */
    public MRCDATAMODEL$Segment getSegmentAtOffset(long offset) {
        int index = getSegmentIndex(offset);
        return index < 0 ? null : layout.getSegment(index);
    }

    public MRCDATAMODEL$ReplicaSet getReplicaSet(int segmentIndex, int stripeIndex) {
        return layout.getSegment(segmentIndex).getStripe(stripeIndex);
    }

    public List<Long> getStripeDevices(int segmentIndex, int stripeIndex) {
        return getReplicaSet(segmentIndex, stripeIndex).getDeviceIdList();
    }

    public Set<Long> getSegmentDevices(int segmentIndex) {
        Set<Long> devices = new LinkedHashSet<>();
        for (MRCDATAMODEL$ReplicaSet stripe : layout.getSegment(segmentIndex).getStripeList()) {
            devices.addAll(stripe.getDeviceIdList());
        }
        return devices;
    }

    /** The known devices of all segments, as the table describes them. */
    public List<DeviceInfo> getDevicesIn(DeviceTable table) {
        Set<Long> ids = new LinkedHashSet<>();
        for (int i = 0; i < layout.getSegmentCount(); i++) {
            ids.addAll(getSegmentDevices(i));
        }
        return new ArrayList<>(table.getDevices(ids));
    }

    /** Marks the segment starting at the offset for catch-up; true if that changed the layout. */
    public boolean addCatchupOffset(Long offset) {
        return setCatchUp(offset, true);
    }

    /** Clears the catch-up mark of the segment starting at the offset; true if that changed it. */
    public boolean removeCatchupOffset(Long offset) {
        return setCatchUp(offset, false);
    }

    private boolean setCatchUp(long offset, boolean required) {
        for (int i = 0; i < layout.getSegmentCount(); i++) {
            MRCDATAMODEL$Segment segment = layout.getSegment(i);
            if (segment.getStartOffset() == offset && segment.getRequiresCatchUp() != required) {
                layout.setSegment(i, segment.toBuilder().setRequiresCatchUp(required));
                if (owner != null) {
                    owner.setFileLayout(layout.build());
                }
                return true;
            }
        }
        return false;
    }
}
