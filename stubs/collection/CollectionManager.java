// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package collection;

import com.amap.location.support.bean.location.AmapLocation;
import java.util.ArrayList;
import java.util.List;
import kotlin.Triple;
import tracking.SignalSnapshot;
import tracking.TrackRecord;
import tracking.TrackRecorder;

/** Holds the (main, collect, upload) configs, the recorded locations and the collected snapshots. */
public class CollectionManager {
    public interface Uploader {
        void submit(TrackRecord record);
    }

    public Triple<Object, Object, Object> configs = new Triple<>(null, new CollectConfig(), new UploadConfig());
    public TrackRecorder recorder;
    public Uploader uploader;
    public final List<AmapLocation> recorded = new ArrayList<>();
    public final List<SignalSnapshot> collected = new ArrayList<>();

    public void record(AmapLocation location) {
        if (location != null) {
            recorded.add(location);
        }
    }

    /** Keeps the snapshot; true when there was one to keep. */
    public boolean collect(SignalSnapshot snapshot) {
        if (snapshot == null) {
            return false;
        }
        collected.add(snapshot);
        return true;
    }
}
