package com.brightcove.player.offline;

/**
 * Names and places the files of a download; an offline catalog may be given one at construction.
 */
public interface DownloadFileCreator {
}
