package com.mivorio.dev914781.app1048481;

import android.widget.Toast;

final class  Audio609153$19 implements Runnable {
    final  Audio609153 this$0;


    Audio609153$19(Audio609153 audio609153) {
        this.this$0 = audio609153;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. The dialog is removed before the toast appears.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
