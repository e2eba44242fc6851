// Stand-in for the support library's AlertDialog and its Builder (obfuscated builder methods):
// a framework AlertDialog, built as DialogBuilder says.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends DialogBuilder<Builder> {
        public Builder(Context context) {
            super(context);
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** create. */
        public AlertDialog b() {
            return apply(new AlertDialog(context));
        }
    }
}
