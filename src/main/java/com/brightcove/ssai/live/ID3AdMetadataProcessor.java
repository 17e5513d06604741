package com.brightcove.ssai.live;

import android.util.Log;

import com.brightcove.iabparser.ssai.ClientOptions;
import com.brightcove.iabparser.ssai.Player;
import com.brightcove.iabparser.vmap.VMAP;
import com.brightcove.player.metadata.TextInformationFrameListener;
import com.brightcove.ssai.ad.AdPod;
import com.brightcove.ssai.data.source.VmapXmlDataSource;
import com.brightcove.ssai.tracking.TrackingConfig;
import com.brightcove.ssai.tracking.TrackingConfigListener;
import com.brightcove.ssai.ui.AdOverlayConfig;
import com.brightcove.ssai.ui.AdOverlayConfigListener;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the ad metadata of a live stream from its ID3 text frames. A frame value that is a VMAP
 * document with a Player extension gives the overlay settings and the tracking setting of its
 * ClientOptions, and, in an ad segment, the ad pod its TimingData and ads describe. Other frames
 * are ignored.
 */
public class ID3AdMetadataProcessor implements TextInformationFrameListener {

    private static final String TAG = ID3AdMetadataProcessor.class.getSimpleName();

    /**
     * Told of each ad pod found in a frame.
     */
    public interface TimedAdPodListener {

        void onTimedAdPodFound(AdPod adPod);
    }

    private final TimedAdPodMapper mTimedAdPodMapper;
    private final TimedAdPodListener mTimedAdPodListener;
    private final AdOverlayConfigListener mAdOverlayConfigListener;
    private final TrackingConfigListener mTrackingConfigListener;

    public ID3AdMetadataProcessor(TimedAdPodMapper timedAdPodMapper,
                                  TimedAdPodListener timedAdPodListener,
                                  AdOverlayConfigListener adOverlayConfigListener,
                                  TrackingConfigListener trackingConfigListener) {
        mTimedAdPodMapper = timedAdPodMapper;
        mTimedAdPodListener = timedAdPodListener;
        mAdOverlayConfigListener = adOverlayConfigListener;
        mTrackingConfigListener = trackingConfigListener;
    }

    @Override
    public void onTextInformationFrame(TextInformationFrame frame) {
        for (String value : frame.values) {
            VMAP vmap;
            try {
                vmap = new VmapXmlDataSource().getVmapXml(value);
            } catch (XmlPullParserException e) {
                Log.d(TAG, "ID3 frame " + frame.id + " holds no VMAP: " + e.getMessage());
                continue;
            }
            Player player = vmap.getExtensions() == null ? null : vmap.getExtensions().getPlayer();
            if (player == null) {
                continue;
            }
            ClientOptions clientOptions = player.getClientOptions();
            mAdOverlayConfigListener.onAdOverlayConfigChanged(new AdOverlayConfig.Builder()
                    .setRemainingAdBreakDurationEnabled(clientOptions.getShowAdBreakRemainingTime())
                    .setNumberOfRemainingAdsEnabled(clientOptions.getShowNumberOfRemainingAds())
                    .setRemainingAdDurationEnabled(clientOptions.getShowAdRemainingTime())
                    .build());
            // Client-only tracking means the player alone sends the beacons.
            mTrackingConfigListener.onTrackingConfigChanged(new TrackingConfig.Builder()
                    .setTrackingEnabled(clientOptions.getClientOnlyTracking())
                    .build());
            AdPod adPod = mTimedAdPodMapper.map(vmap);
            if (adPod != null) {
                mTimedAdPodListener.onTimedAdPodFound(adPod);
            }
        }
    }
}
