// Stand-in for the support library's AlertDialog under its obfuscated name c, with its Builder c.a:
// a framework AlertDialog. The button labels lost from the obfuscated calls are carried here:
// android.R.string.ok (positive) and android.R.string.cancel (negative).
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable = true;

        public a(Context context) {
            this.context = context;
        }

        /** setMessage. */
        public a b(String message) {
            this.message = message;
            return this;
        }

        /** setView. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** setPositiveButton(android.R.string.ok, listener). */
        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** setNegativeButton(android.R.string.cancel, listener). */
        public a b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        /** setOnCancelListener. */
        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** setCancelable(true). */
        public a a() {
            cancelable = true;
            return this;
        }

        /** create. */
        public c b() {
            c dialog = new c(context);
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
