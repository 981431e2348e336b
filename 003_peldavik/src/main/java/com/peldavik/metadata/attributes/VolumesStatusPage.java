/*
 * Renders an HTML status page listing each volume database grouped by device, with counts, mode,
 * layout details and snapshots per volume. Devices appear in ascending id order through a TreeMap,
 * and within a device volumes keep the order the registry returned them in. Per volume, store
 * lookup errors and session ErrorResponseExceptions are written into the table cell instead of
 * failing the page, while other exceptions from the session block propagate. The page is built in
 * a StringBuilder and written out once at the end.
 */
package com.peldavik.metadata.attributes;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VolumesStatusPage extends StatusModule {

    private final VolumeManager volumeRegistry;
    
    public VolumesStatusPage(VolumeManager volumeRegistry) {
        this.volumeRegistry = volumeRegistry; 
    }

    @Override
    public void render(String request, HttpServletRequest req, HttpServletResponse resp) {
        StringBuilder sb = new StringBuilder();
        final String title = getTitle();
        HtmlWriter.writeHeader(sb, title);
               
        Map<Long, List<String>> volumesByDevice = new TreeMap<>();
        // Inverts the registry's name-to-device map into device-to-names; for example {a→2, b→1}
        // becomes {1:[b], 2:[a]}, and device 1 is printed first.
        for (Map.Entry<String, Long> database : volumeRegistry.listVolumeDatabases(false).entrySet()) {
            volumesByDevice.computeIfAbsent(database.getValue(), d -> new ArrayList<>()).add(database.getKey());
        }
        for (Map.Entry<Long, List<String>> devicesVolume: volumesByDevice.entrySet()) {
   
            sb.append(String.format("<h3>Device %d</h3>\n", devicesVolume.getKey()));
            
            sb.append("<table class=\"mainTable\">\n");
            sb.append("<tr class=\"mainTable\"><th>Volume</th><th>Information</th></tr>\n");

            for (String volumeName : devicesVolume.getValue()) {
                final ByteString volumeNameBytes = ByteString.copyFromUtf8(volumeName);
                sb.append("<tr class=\"mainTable\"><td>");               
                // Links to an anchor on the /dbs page built from the device id, a dash and the
                // volume name.
                sb.append(String.format("<pre>" +
                        "<a href='/dbs#%d-%s'>%s</a></pre>", devicesVolume.getKey(), volumeName, volumeName));
                sb.append("</td><td>");     

                sb.append("<pre>");
                VolumeMetadataStore volumeStore;
            
                try {
                    // A REDIRECT error shows the current primary named in the response; any other
                    // lookup error is printed as is, and the row is closed here because the loop
                    // skips the rest of the cell.
                    volumeStore = volumeRegistry.getMetadataDevices().getVolumeStore(volumeNameBytes);
                } catch (ErrorResponseException e1) {
                    if (e1.getErrorType() == RPC$ErrorType.REDIRECT) {
                        sb.append("Primary is currently " + e1.getErrorResponse().getRedirectTarget());
                    } else {
                        sb.append(e1);
                    }
                    sb.append("</pre>");
                    sb.append("</td></tr>\n");
                    continue;
                }
                        
                // The non-isolated session, opened with a null second argument, is closed by
                // try-with-resources even when a getter fails.
                try (MetadataSession session = volumeStore.createOperation(IsolationMode.NON_ISOLATED, null)) {
                    sb.append("Files:          " + session.getFileCount() + "\n");
                    sb.append("  in snapshots: " + session.getSnapshotFileCount() + "\n");
                    sb.append("Special files:  " + session.getSpecialFileCount() + "\n");
                    sb.append("Directories:    " + session.getDirectoryCount() + "\n");
                    sb.append("Mode:           " + session.getVolumeMode() + "\n");
                    sb.append("Tree version:   " + session.getMetadataLayoutVersion() + "\n");
                    sb.append("Key type:       " + session.getInlineVersion() + "\n\n");
                    sb.append("Current snapshot version: " + session.getSnapshotVersion() + "\n");
                    final Collection<MRCMANAGEMENT$VolumeSnapshot> snapshots = session.getSnapshots();
                    if (snapshots.isEmpty()) {
                        sb.append("Snapshots: none\n");
                    } else {
                        sb.append("Snapshots:\n");
                        for (MRCMANAGEMENT$VolumeSnapshot snapshot : snapshots) {
                            sb.append(snapshot.toString() + "\n");
                        }
                    }

                } catch (Exception e) {
                    // the session's ErrorResponseException comes unchecked
                    if (!(e instanceof ErrorResponseException)) {
                        // Anything other than an ErrorResponseException aborts the whole render;
                        // those errors are printed into the cell, and the row still closes below.
                        throw e;
                    }
                    sb.append(e);
                }
                sb.append("</pre>");
                sb.append("</td></tr>\n");
            }
            
            sb.append("</table>\n");
        }
        
        sb.append("</body></html>\n");
        // Nothing is sent until the full page is built, so an exception during rendering writes no
        // partial output from this method.
        HtmlWriter.writeHtml(resp, sb.toString());
    }


    @Override
    public String getTitle() {
        return "Volumes";
    
    }

    @Override
    public String getPath() {
        return "/volumes";
    }

    @Override
    public boolean isPublic() {
        return false;
    }

}
