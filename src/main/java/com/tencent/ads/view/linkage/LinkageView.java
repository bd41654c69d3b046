/*
 * Lays out an image beside a title and a description, fills them from a LinkageInfo, and forwards
 * taps on the whole view to one InternalListener, which setInternalListener supplies later. The
 * image arrives asynchronously through ImageLoad, so the text shows first and the picture appears
 * only if the load yields a bitmap.
 */
package com.tencent.ads.view.linkage;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.ads.data.LinkageInfo;
import com.tencent.ads.service.ImageLoad;

/** Linkage banner handed to the host; a click goes to the internal listener. */
public class LinkageView extends FrameLayout {
    public interface InternalListener {
        void onLinkageClick();
    }

    private InternalListener internalListener;
    private final ImageView image;
    private final TextView title;
    private final TextView desc;

    public LinkageView(Context context) {
        super(context);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        image = new ImageView(context);
        row.addView(image, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        desc = new TextView(context);
        desc.setTextColor(Color.LTGRAY);
        texts.addView(title);
        texts.addView(desc);
        row.addView(texts);
        addView(row);
        // The click covers the whole frame; with no listener set, a click is ignored.
        setOnClickListener(v -> {
            if (internalListener != null) {
                internalListener.onLinkageClick();
            }
        });
    }

    public void setInternalListener(InternalListener listener) {
        internalListener = listener;
    }

    public void fillViewWithData(LinkageInfo info) {
        if (info == null) {
            // A null info leaves the previous contents in place.
            return;
        }
        title.setText(info.title);
        desc.setText(info.desc);
        // With an empty or null URL the image keeps whatever it showed before, since nothing
        // clears it.
        if (!TextUtils.isEmpty(info.imageUrl)) {
            new ImageLoad(info.imageUrl).load(bitmap -> {
                // A null bitmap, as from a failed load, leaves the image unchanged.
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                }
            });
        }
    }
}
