/*
 * Stand-in for the WebRTC fork's PeerConnection, with no network: an offer's SDP names the local
 * tracks ("a=track:<kind> <streamId> <trackId>", one line each after "v=0", in the order added), and
 * setting an answer reports the remote tracks it names as added (and those it no longer names as
 * removed), synchronously on the caller's thread.
 */
package cn.rongcloud.rtc.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PeerConnection {

    public interface Observer {
        void onAddTrack(MediaStreamTrack track, String streamId);

        void onRemoveTrack(MediaStreamTrack track, String streamId);
    }

    private static final String TRACK_PREFIX = "a=track:";

    private final Observer observer;
    private final List<LocalTrack> localTracks = new ArrayList<>();
    // Remote tracks received, by trackId.
    private final Map<String, RemoteTrack> remoteTracks = new LinkedHashMap<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * A track already added, or a closed connection, is ignored silently here, unlike WebRTC,
     * where addTrack returns an RtpSender and throws IllegalStateException when adding fails.
     */
    public synchronized void addTrack(MediaStreamTrack track, String streamId) {
        if (closed) {
            return;
        }
        for (LocalTrack local : localTracks) {
            if (local.track == track) {
                return;
            }
        }
        localTracks.add(new LocalTrack(track, streamId));
    }

    public synchronized void removeTrack(MediaStreamTrack track) {
        Iterator<LocalTrack> it = localTracks.iterator();
        while (it.hasNext()) {
            if (it.next().track == track) {
                it.remove();
            }
        }
    }

    /**
     * Returns the offer at once and takes no constraints; WebRTC's createOffer hands the offer to
     * an SdpObserver later.
     */
    public synchronized SessionDescription createOffer() {
        StringBuilder sdp = new StringBuilder("v=0");
        for (LocalTrack local : localTracks) {
            sdp.append('\n')
                    .append(TRACK_PREFIX)
                    .append(local.track.kind())
                    .append(' ')
                    .append(local.streamId)
                    .append(' ')
                    .append(local.track.id());
        }
        return new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
    }

    public synchronized void setLocalDescription(SessionDescription description) {
        localDescription = description;
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Tracks received before and no longer named are reported removed and disposed; each newly
     * named track is made (a VideoTrack on its own VideoSource) and reported added.
     */
    public synchronized void setRemoteDescription(SessionDescription answer) {
        // Applied at once with no SdpObserver to report success or failure; WebRTC's
        // setRemoteDescription takes one and calls the observer from its signaling thread.
        if (closed) {
            return;
        }
        remoteDescription = answer;
        Map<String, String[]> named = new LinkedHashMap<>();
        String text = answer == null || answer.description == null ? "" : answer.description;
        for (String line : text.split("\r?\n")) {
            if (!line.startsWith(TRACK_PREFIX)) {
                continue;
            }
            String[] parts = line.substring(TRACK_PREFIX.length()).trim().split(" +");
            if (parts.length == 3) {
                // kind, streamId, trackId
                named.put(parts[2], parts);
            }
        }
        Iterator<Map.Entry<String, RemoteTrack>> it = remoteTracks.entrySet().iterator();
        while (it.hasNext()) {
            RemoteTrack remote = it.next().getValue();
            if (!named.containsKey(remote.track.id())) {
                it.remove();
                observer.onRemoveTrack(remote.track, remote.streamId);
                remote.track.dispose();
            }
        }
        for (String[] parts : named.values()) {
            String kind = parts[0];
            String streamId = parts[1];
            String trackId = parts[2];
            if (remoteTracks.containsKey(trackId)) {
                continue;
            }
            MediaStreamTrack track;
            if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind)) {
                track = new AudioTrack(trackId);
            } else if (MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind)) {
                track = new VideoTrack(trackId, new VideoSource());
            } else {
                continue;
            }
            remoteTracks.put(trackId, new RemoteTrack(track, streamId));
            observer.onAddTrack(track, streamId);
        }
    }

    /**
     * Drops all tracks (the remote ones are disposed); no observer call after this.
     */
    public synchronized void close() {
        closed = true;
        localTracks.clear();
        for (RemoteTrack remote : remoteTracks.values()) {
            remote.track.dispose();
        }
        remoteTracks.clear();
    }

    private static final class LocalTrack {
        final MediaStreamTrack track;
        final String streamId;

        LocalTrack(MediaStreamTrack track, String streamId) {
            this.track = track;
            this.streamId = streamId;
        }
    }

    private static final class RemoteTrack {
        final MediaStreamTrack track;
        final String streamId;

        RemoteTrack(MediaStreamTrack track, String streamId) {
            this.track = track;
            this.streamId = streamId;
        }
    }
}
