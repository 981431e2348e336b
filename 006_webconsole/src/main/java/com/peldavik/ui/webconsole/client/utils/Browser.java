package com.peldavik.ui.webconsole.client.utils;

import com.google.gwt.dom.client.Element;

public class Browser {
    // Helper class.
    private Browser() {}

    public interface FileContentCallback {
        void onContentRead(String content);
    }

    /**
     * Reads only the first selected file, asynchronously. With no files, or if the read fails, the
     * callback is never called.
     */
    public static native void readFileContentAsUtf8Text(Element element, FileContentCallback callback) /*-{
        var files = element.files;
         if (!files || files.length <= 0) {
            return;
         }

         var func = function(f) {
            var reader = new FileReader();
            reader.onload = function(e) {
                var contents = e.target.result;
                callback.@com.peldavik.ui.webconsole.client.utils.Browser.FileContentCallback::onContentRead(Ljava/lang/String;)(contents);
            }
            reader.readAsText(f, "UTF-8");
        };
        func(files[0]);
    }-*/;

    /**
     * Returns the part after the last separator, and null or empty input gives "". A backslash
     * wins over a slash: "C:\dir\a.txt" and "dir/a.txt" give "a.txt", but "a\b/c" gives "b/c".
     */
    public static String getFileNameFromPath(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }

        // Find the last backslash, falling back to the last forward slash.
        int index = filePath.lastIndexOf('\\');
        if (index == -1) {
            index = filePath.lastIndexOf('/');
        }

        if (index != -1) {
            return filePath.substring(index + 1);
        } else {
            // If there's no separator, return the whole path.
            return filePath;
        }
    }

    /**
     * Starts a download by clicking a hidden link to a blob URL. The URL is revoked one second
     * later so the browser can begin reading it first.
     */
    public static native void downloadContent(String fileContent, String filename, String mimetype) /*-{
        var element = $wnd.document.createElement('a');
        var blob = new Blob([fileContent], {type: mimetype});
        var url = $wnd.URL.createObjectURL(blob);
        element.setAttribute('href', url);
        element.setAttribute('download', filename);
        element.style.display = 'none';
        $wnd.document.body.appendChild(element);
        var evt = document.createEvent('MouseEvents');
        evt.initMouseEvent(
            'click',
            false,
            true,
            $wnd,
            0,
            0,
            0,
            0,
            0,
            false,
            false,
            false,
            false,
            0,
            null
        );
        element.dispatchEvent(evt);
        $wnd.document.body.removeChild(element);
        setTimeout(function() {
            $wnd.URL.revokeObjectURL(url);
        }, 1000);
    }-*/;

    /**
     * The synthetic click does not bubble and can be cancelled.
     */
    public static native void click(Element element) /*-{
        var evt = document.createEvent('MouseEvents');
        evt.initEvent(
            'click',
            false,
            true
        );
        element.dispatchEvent(evt);
    }-*/;

    public static native void log(String message)/*-{
        console.log(message);
    }-*/;
}
