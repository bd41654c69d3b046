/*
 * Sets the download button label from a numeric status when run. Status 1 shows "downloading", 2
 * shows "install app", and 3, 4 or 5 show "download app". Any other value leaves the label
 * unchanged.
 */
package com.tencent.ads.v2.videoad;

class DownloadStatusTask implements Runnable {
    final BaseVideoAd videoAd;
    private final int status;

    DownloadStatusTask(BaseVideoAd videoAd, int status) {
        this.videoAd = videoAd;
        this.status = status;
    }

    @Override
    public void run() {
        if (status == 1) {
            videoAd.downloadButton.setButtonText("下载中...");
        } else if (status == 2) {
            videoAd.downloadButton.setButtonText("安装应用");
        } else if (status == 3 || status == 4 || status == 5) {
            videoAd.downloadButton.setButtonText("下载应用");
        }
    }
}
