// Stand-in for the support library's AlertDialog.Builder logic, shared by the stand-ins
// AlertDialog.Builder and c.a (the obfuscated AlertDialog's Builder): the builder methods both
// call under the same names. The button labels lost from the obfuscated calls are carried here:
// android.R.string.ok (positive) and android.R.string.cancel (negative).
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

abstract class DialogBuilder<B extends DialogBuilder<B>> {
    final Context context;
    private CharSequence message;
    private View view;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    DialogInterface.OnCancelListener cancelListener;
    private boolean cancelable = true;

    DialogBuilder(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    /** setMessage. */
    public B b(String message) {
        this.message = message;
        return self();
    }

    /** setView. */
    public B a(View view) {
        this.view = view;
        return self();
    }

    /** setPositiveButton(android.R.string.ok, listener). */
    public B a(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
        return self();
    }

    /** setNegativeButton(android.R.string.cancel, listener). */
    public B b(DialogInterface.OnClickListener listener) {
        negativeListener = listener;
        return self();
    }

    /** setCancelable(true). */
    public B a() {
        cancelable = true;
        return self();
    }

    /** create: applies what was set to the new dialog. */
    <D extends android.app.AlertDialog> D apply(D dialog) {
        if (message != null) {
            dialog.setMessage(message);
        }
        if (view != null) {
            dialog.setView(view);
        }
        if (positiveListener != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), positiveListener);
        }
        if (negativeListener != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), negativeListener);
        }
        dialog.setOnCancelListener(cancelListener);
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
