// Stand-in for the support library's AlertDialog under its obfuscated name c, with its Builder c.a:
// a framework AlertDialog, built as DialogBuilder says.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class c extends android.app.AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a extends DialogBuilder<a> {
        public a(Context context) {
            super(context);
        }

        /** setOnCancelListener. */
        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** create. */
        public c b() {
            return apply(new c(context));
        }
    }
}
