/*
 * Supplies messages for a volume-info stream. The full message lists every volume in the current
 * system state. Each update message holds one volume, looked up by uuid in the owning service's
 * database. The stream reaches both through getFullMessage and getUpdateMessage, which delegate to
 * the two builders.
 */
package com.peldavik.registry.streaming;

import com.google.protobuf.Message;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.proto.DIRVOLUMES$StreamVolumeInfoResponse;
import com.peldavik.proto.DIRVOLUMES$StreamVolumeInfoResponse$Builder;

import java.util.Iterator;

class VolumeInfoStreamer extends CredentialResponseStream {
    final VolumeInfoStream service;

    VolumeInfoStreamer(VolumeInfoStream service, DIRVOLUMES$StreamVolumeInfoResponse defaultResponse) {
        super(defaultResponse);
        this.service = service;
    }

    public DIRVOLUMES$StreamVolumeInfoResponse buildAllVolumesResponse() {
        DIRVOLUMES$StreamVolumeInfoResponse$Builder volumeInfo = DIRVOLUMES$StreamVolumeInfoResponse.newBuilder();
        Iterator volumes = SystemStateProvider.getState().getVolumes().iterator();

        while(volumes.hasNext()) {
            Volume volume = (Volume)volumes.next();
            // Each Volume is converted with toRegisteredVolume, in the iteration order of the
            // state's volume collection.
            volumeInfo.addVolume(volume.toRegisteredVolume());
        }

        return volumeInfo.build();
    }

    public DIRVOLUMES$StreamVolumeInfoResponse getVolume(String uuid) {
        DIRVOLUMES$RegisteredVolume vol = this.service.database.findVolume(uuid);
        // A uuid the database does not know yields null rather than an empty response, so callers
        // of getUpdateMessage get null for it.
        return vol == null ? null : DIRVOLUMES$StreamVolumeInfoResponse.newBuilder().addVolume(vol).build();
    }

    @Override
    public Message getUpdateMessage(Object req) {
        // The update key must be a uuid String; any other type fails the cast.
        return this.getVolume((String)req);
    }

    @Override
    public Message getFullMessage() {
        return this.buildAllVolumesResponse();
    }
}
