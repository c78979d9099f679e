/*
 * Declares getters for a ClipData, a ContentInfo and two int values.
 */
package unnamed;

import android.content.ClipData;
import android.view.ContentInfo;

public interface ClipContent {
    ClipData getClipData();

    int getFlags2();

    ContentInfo getContentInfo();

    int getSource2();
}
