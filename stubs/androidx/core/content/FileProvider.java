// Stand-in for androidx.core.content.FileProvider (androidx core library not available):
// only getUriForFile, giving the content:// Uri a FileProvider with a root path ("root", ".") hands out.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        // Any file maps under /root here; androidx's FileProvider throws IllegalArgumentException
        // for a file outside its configured roots.
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .encodedPath("/root" + Uri.encode(file.getAbsolutePath(), "/"))
                .build();
    }
}
