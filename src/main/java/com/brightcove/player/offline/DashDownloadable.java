package com.brightcove.player.offline;

/**
 * The downloader of DASH media, registered for {@code DeliveryType.DASH} by the offline catalog.
 */
public class DashDownloadable extends MediaDownloadable {
}
