// Stand-in for media3's DataSpec, which only Google's repository serves: the part of a media
// resource that a DataSource is asked to open.
package androidx.media3.datasource

import android.net.Uri
import androidx.media3.common.C

class DataSpec(val uri: Uri, val position: Long = 0L, val length: Long = C.LENGTH_UNSET)
