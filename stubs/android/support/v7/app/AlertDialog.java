// Stand-in for the support library's AlertDialog and its Builder (obfuscated builder methods):
// a framework AlertDialog. The button labels lost from the obfuscated calls are carried here:
// android.R.string.ok (positive) and android.R.string.cancel (negative).
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        /** setMessage. */
        public Builder b(String message) {
            this.message = message;
            return this;
        }

        /** setView. */
        public Builder a(View view) {
            this.view = view;
            return this;
        }

        /** setPositiveButton(android.R.string.ok, listener). */
        public Builder a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** setNegativeButton(android.R.string.cancel, listener). */
        public Builder b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** setCancelable(true). */
        public Builder a() {
            cancelable = true;
            return this;
        }

        /** create. */
        public AlertDialog b() {
            AlertDialog dialog = new AlertDialog(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
