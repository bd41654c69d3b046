package com.tencent.adcore.tad.service.dsr;

import com.tencent.adcore.tad.serverproxy.DsrServerProxy;
import com.tencent.adcore.utility.audio.RecordResult;

import java.util.ArrayList;

/** Callbacks of {@link DsrManager}; they may arrive on any thread. */
public interface DsrListener {
    /** @param volume 0-100 */
    void onDsrVolumeUpdate(double volume);

    void onAuthorized(boolean isAuthorized);

    /** @param speexData the recording; raw 16-bit PCM (no Speex encoding) */
    void onRecordSuccess(RecordResult result, byte[] speexData);

    void onRecordFailed(String recorderType, String msg);

    void onDsrFailed(String errorCode, String msg);

    void onDsrFinished(ArrayList<DsrServerProxy.DsrResult> results);

    void onRecordTimeOut();
}
